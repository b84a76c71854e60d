package tracker

import status.TrackerStatus

/**
 * A tracked bus: its plate and alias as kept in the bus group, and what the bus server last said
 * of it (its state, the route and the stop that it runs to, the estimate of that stop).
 */
data class Tracker(
    val licensePlate: String,
    val alias: String,
    val id: Int? = null,
    val status: TrackerStatus = TrackerStatus.START,
    val routeName: String = "",
    val stopName: String = "",
    val stopSubtitle: String = ""
)
