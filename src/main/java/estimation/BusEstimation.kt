package estimation

import app.transit.Stop

/**
 * One polled estimate of a stop, with the time it was taken.
 */
data class BusEstimation(
    val estimate: EstimationChangePayload,
    val updateTime: Long,
    val type: UpdateReason
) {
    val stop: Stop
        get() = estimate.stop

    val waitMillis: Long
        get() = estimate.remainingSeconds * 1000L

    enum class UpdateReason {
        NewEstimation,
        Tick
    }
}
