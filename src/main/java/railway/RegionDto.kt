package railway

/**
 * A <region> as parsed: stationIds is the raw "1@2@3" list, and stations is filled at the end of
 * the document.
 */
data class RegionDto(
    val id: String,
    val name: String,
    val stationIds: String,
    val stations: MutableList<Station> = ArrayList()
)
