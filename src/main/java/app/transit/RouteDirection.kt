package app.transit

/**
 * One <dep> element of the directions feed: a departure point with its route options.
 */
class RouteDirection {
    var name: String = ""
    var lon: Double = 0.0
    var lat: Double = 0.0
    var options: MutableList<RouteOption> = ArrayList()
}
