package app.transit

/**
 * One <des> element of the directions feed: a destination with the departures that reach it.
 */
class BusRoute {
    var name: String = ""
    var lon: Double = 0.0
    var lat: Double = 0.0
    var directions: MutableList<RouteDirection> = ArrayList()
}
