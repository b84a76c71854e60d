package analytics

/**
 * Keys of the extras that app events carry.
 */
enum class LogKey(val key: String) {
    ACTION("action"),
    ADD_TRACKING("add_tracking"),
    DATE("date"),
    DISPLAY("display"),
    DURATION("duration"),
    KEYWORD("keyword"),
    PROVIDER("provider"),
    SET_DISPLAY("set_display"),
    SOURCE("source"),
    TYPE("type");

    fun keyName(): String = key
}
