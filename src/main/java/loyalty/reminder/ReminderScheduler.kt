package loyalty.reminder

import android.content.Context
import android.os.Bundle
import androidx.work.WorkInfo

/**
 * Contract for managing loyalty reminder workers and notifications.
 */
internal interface ReminderScheduler {

    /**
     * Cancels the reminder that no longer applies to the current user state and schedules the other one if none is queued.
     */
    fun refresh(context: Context)

    /**
     * Cancels the checkin reminder worker.
     */
    fun rescheduleCheckIn(context: Context)

    /**
     * Cancels both reminder workers.
     */
    fun rescheduleAll(context: Context)

    /**
     * Cancels the checkin reminder worker and schedules the join reminder worker if none is queued.
     */
    fun ensureCheckIn(context: Context)

    /**
     * Marks the user as checked in, cancels both reminder workers and schedules the checkin reminder worker.
     */
    fun enableReminders(context: Context)

    /**
     * Returns whether the notification setting and remote config allow reminders to be displayed.
     */
    fun canShowReminders(context: Context): Boolean

    /**
     * Retrieves work info entries for the join reminder worker.
     */
    fun getJoinWorkInfo(context: Context): List<WorkInfo>

    /**
     * Retrieves work info entries for the checkin reminder worker.
     */
    fun getCheckInWorkInfo(context: Context): List<WorkInfo>

    /**
     * Schedules the join reminder worker if reminders are allowed.
     */
    fun scheduleJoin(context: Context)

    /**
     * Schedules the checkin reminder worker if reminders are allowed.
     */
    fun scheduleCheckIn(context: Context)

    /**
     * Persists notification metadata in the provided bundle.
     */
    fun saveNotification(bundle: Bundle, type: ReminderType, message: String)

    /**
     * Logs the persisted notification message and resets the checkin display count for checkin reminders.
     */
    fun handleNotification(bundle: Bundle?)

    companion object {
        // The getter returns the same ReminderSchedulerImpl object on every access. All callers
        // therefore share one WorkScheduler instance and read the same AppPreferences flags,
        // including ReminderType.scheduleWork through canShowReminders.
        val scheduler: ReminderScheduler
            get() = ReminderSchedulerImpl
    }
}
