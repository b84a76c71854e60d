package analytics

/**
 * Where a screen was opened from, sent with its screen view.
 */
enum class ScreenFrom(val value: String) {
    ArrivalReminderViewV2("arrival_reminder_view_v2"),
}
