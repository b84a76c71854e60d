package app.model

/**
 * How often a followed item notifies; stored by name in the follow table.
 */
enum class NotificationFrequency {
    NONE
}
