package app.railway.model

import com.google.gson.annotations.SerializedName

/**
 * One train of a schedule search. departureTime reads "yyyy-MM-ddTHH:mm"; delay is in minutes and
 * is filled from the live board, not from the schedule.
 */
data class Train(
    @SerializedName("trainNo") val number: String,
    val departureTime: String,
    val isReserved: Boolean,
    val isLocalTrain: Boolean,
    val isHandicap: Boolean,
    val isDaily: Boolean,
    val isExtraTrain: Boolean,
    val isOverNight: Boolean,
    val hasWheelChair: Boolean,
    val hasParentChild: Boolean,
    val hasBreastFeed: Boolean,
    val hasBike: Boolean,
    val delay: Int
)
