package estimation

import app.transit.EstimationStatus
import app.transit.Stop

/**
 * The estimate shown for one stop: its status and the feed data behind it, if any.
 */
data class EstimationChangePayload(
    val stop: Stop,
    val status: EstimationStatus,
    val data: Estimation?
) {
    val message: String
        get() = data?.message ?: ""

    val remainingSeconds: Int
        get() = data?.seconds ?: -1

    fun withEstimation(status: EstimationStatus, estimation: Estimation): EstimationChangePayload {
        return copy(status = status, data = estimation)
    }
}
