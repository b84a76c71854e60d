/*
 * Maps each screen and endpoint pairing to string keys for its input, map and reset actions. The
 * nearby-stops and route-planning variants share the same shape, and isStarting chooses the
 * starting or destination key.
 */
package app.directions2

/**
 * Because the class is sealed, a when over pages can be exhaustive without an else branch.
 */
sealed class RoutePage {
    abstract val inputKey: String
    abstract val mapKey: String
    abstract val resetKey: String

    data class NearbyPage(val isStarting: Boolean) : RoutePage() {
        override val inputKey: String
            get() = if (isStarting) "nearby_stops_input_starting" else "nearby_stops_input_destination"

        override val mapKey: String
            get() = if (isStarting) "nearby_stops_map_starting" else "nearby_stops_map_destination"

        override val resetKey: String
            get() = if (isStarting) "nearby_stops_reset_starting" else "nearby_stops_reset_destination"
    }

    data class DirectionPage(val isStarting: Boolean) : RoutePage() {
        override val inputKey: String
            get() = if (isStarting) "route_planning_input_starting" else "route_planning_input_destination"

        override val mapKey: String
            get() = if (isStarting) "route_planning_map_starting" else "route_planning_map_destination"

        override val resetKey: String
            get() = if (isStarting) "route_planning_reset_starting" else "route_planning_reset_destination"
    }
}
