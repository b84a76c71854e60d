package query

import railway.TripDirection

/**
 * A train schedule search: the two station ids, the time range as ISO 8601 text, whether the range
 * is on departure or arrival, and the chosen time in epoch milliseconds.
 */
data class SearchCondition(
    val fromStationId: String,
    val toStationId: String,
    val startTime: String,
    val endTime: String,
    val searchOption: TripDirection,
    val time: Long
)
