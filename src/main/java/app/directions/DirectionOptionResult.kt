package app.directions

/**
 * This class represents the selection in DirectionOptions, it also creates its own instance by passing a Map with
 * selection.
 */
data class DirectionOptionResult(
    val transitBus: Boolean,
    val transitMetro: Boolean,
    val transitTrain: Boolean,
    val routeType: Int
) {
    companion object {
        /**
         * Only key presence counts and values are ignored, so {0 to 0, 2 to 2} selects bus and
         * train.
         */
        fun create(transit: Map<Int, Int>, routeType: Int) =
            DirectionOptionResult(
                transit.containsKey(0),
                transit.containsKey(1),
                transit.containsKey(2),
                routeType
            )
    }
}
