package estimation

import app.transit.Stop

/**
 * One polled estimate of a stop, with how long that estimate has stood (milliseconds).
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
