package railway

/**
 * A region of the station index with the stations it lists, in the index's order.
 */
data class Region(
    val id: String,
    val name: String,
    val stations: List<Station>
)
