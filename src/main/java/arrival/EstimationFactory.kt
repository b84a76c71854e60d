package arrival

import app.transit.EstimationStatus
import estimation.Estimation

object EstimationFactory {
    /**
     * Status of one feed estimation. A non-negative sec is the time to arrival; a negative sec
     * is a feed code whose text comes in msg, and an "H:mm" msg is the scheduled arrival time.
     */
    fun status(estimation: Estimation): EstimationStatus {
        val seconds = estimation.seconds
        return when {
            seconds >= 0 && seconds < 60 -> EstimationStatus.Arrived
            seconds >= 60 && seconds < 180 -> EstimationStatus.Arriving
            seconds >= 180 -> EstimationStatus.OnTheWay
            estimation.message.matches("^\\d+:\\d+\$".toRegex()) -> EstimationStatus.ArrivalAt
            // -99 with msg "未發車": the bus has not departed yet
            seconds == -99 -> EstimationStatus.Depart
            else -> EstimationStatus.Unknown
        }
    }
}
