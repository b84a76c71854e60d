package railway

/**
 * One <schedule> stop of a train; times are epoch milliseconds.
 */
data class ScheduleStop(
    val stationId: String,
    val stationName: String,
    val arrivalTime: Long,
    val departureTime: Long
)
