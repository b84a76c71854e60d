package railway

/**
 * One saved train search, kept in the search history.
 */
data class RouteSearchParams(
    val origin: Station,
    val destination: Station
)
