package railway

/**
 * One <timetable> of a station's timetable; times are epoch milliseconds.
 */
data class TimeTableEntry(
    val trainId: String,
    val providerId: String,
    val type: String,
    val code: String,
    val route: String,
    val direction: String,
    val description: String,
    val remark: String,
    val arrivalTime: Long,
    val departureTime: Long,
    val delayMessage: String,
    /**
     * Whether the description's label comes last ("A - B LABEL") rather than first. The feed has
     * no such field, so entries read from it take the label-first form.
     */
    val isLabelSuffix: Boolean = false
) {
    /**
     * Direction code 0 is the clockwise (dir0) side of the line, 1 the counter-clockwise one.
     */
    val isClockwise: Boolean
        get() = direction == "0"
}
