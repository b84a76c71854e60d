package railway

/**
 * One <station> of the rail station index. direction0 and direction1 name the two directions of
 * its line, in the order of the timetable's direction codes 0 and 1.
 */
data class Station(
    val stationId: String,
    val name: String,
    val level: Int,
    val longitude: Double,
    val latitude: Double,
    val direction0: String,
    val direction1: String
)
