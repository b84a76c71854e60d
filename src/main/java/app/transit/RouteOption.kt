package app.transit

/**
 * One <option> element of the directions feed: the stop to board and its span.
 */
class RouteOption {
    var span: Int = -1
    lateinit var stop: Stop
}
