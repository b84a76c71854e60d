/*
 * Gives each screen a string code; fromCode turns a code back into its screen.
 */
package app.navigation

enum class ScreenRoute(val code: String) {
    DashBoard(code = "dashboard"),
    EstimationExit(code = "estimationExit"),
    Estimation(code = "estimation"),
    Tracker(code = "tracker"),
    RouteSearch(code = "routeSearch"),
    PassBy(code = "passby"),
    Bike(code = "bike");

    companion object {
        /**
         * The map is built once, and codes not listed here give null.
         */
        private val all = values().associateBy { it.code }
        fun fromCode(name: String): ScreenRoute? = all[name]

    }
}
