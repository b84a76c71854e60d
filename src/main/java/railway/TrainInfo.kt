package railway

import java.util.Date

/**
 * One <train> with its stops in the order the train reaches them.
 */
data class TrainInfo(
    val id: String,
    val providerId: String,
    val code: String,
    val line: String,
    val type: String,
    val direction: String,
    val startTime: Date,
    val endTime: Date,
    val description: String,
    val remark: String,
    val properties: String,
    val schedules: List<ScheduleStop> = emptyList()
) {
    /**
     * Train type and number, e.g. "自強 123".
     */
    val fullName: String
        get() = "$type $code"
}
