/*
 * Decides which loyalty reminder worker should stay queued, based on whether the user has checked
 * in, and keeps the other one cancelled. The private enqueue helpers cancel all work under a
 * type's tag. Scheduling goes through ReminderType.scheduleWork, and the ensure helpers call it
 * only when the tag's work query comes back empty. saveNotification writes notification metadata
 * into a bundle, and handleNotification reads it back with the same two keys, so those keys must
 * stay identical.
 */
package loyalty.reminder

import android.content.Context
import android.os.Bundle
import androidx.work.WorkInfo
import app.activity.AppPreferences
import app.debug.push.MessengerAnalytics
import app.remoteconfig.RemoteConfig
import app.settings.SettingsHelper
import app.work.WorkScheduler

/**
 * Default implementation of the reminder scheduler contract.
 */
internal object ReminderSchedulerImpl : ReminderScheduler {
    private val workManager: WorkScheduler = WorkScheduler.scheduler

    private fun enqueueCheckIn(context: Context) = enqueueReminder(context, ReminderType.CheckIn)

    private fun enqueueJoin(context: Context) = enqueueReminder(context, ReminderType.Join)

    /**
     * Cancels every work item carrying the type's tag; nothing is enqueued here.
     */
    private fun enqueueReminder(context: Context, type: ReminderType) {
        workManager.cancelByTag(context, type.workTag)
    }

    /**
     * Schedules only when the query for the check-in tag returns an empty list, so any listed
     * entry prevents a second worker.
     */
    private fun ensureCheckInScheduled(context: Context) {
        if (getCheckInWorkInfo(context).isEmpty()) {
            scheduleCheckIn(context)
        }
    }

    private fun ensureJoinScheduled(context: Context) {
        if (getJoinWorkInfo(context).isEmpty()) {
            scheduleJoin(context)
        }
    }

    private fun queryWorkInfo(context: Context, type: ReminderType): List<WorkInfo> =
        workManager.getEnqueuedWork(context, type.workTag)

    override fun getCheckInWorkInfo(context: Context): List<WorkInfo> =
        queryWorkInfo(context, ReminderType.CheckIn)

    override fun scheduleCheckIn(context: Context) {
        ReminderType.CheckIn.scheduleWork(context, workManager)
    }

    /**
     * Checked-in users get join work cancelled and check-in kept or scheduled; everyone else gets
     * the reverse. Any new worker is still subject to canShowReminders and the display-count
     * limit.
     */
    override fun refresh(context: Context) {
        if (AppPreferences.hasUserDoCheckIn) {
            enqueueJoin(context)
            ensureCheckInScheduled(context)
        } else {
            enqueueCheckIn(context)
            ensureJoinScheduled(context)
        }
    }

    override fun canShowReminders(context: Context): Boolean {
        val settings = SettingsHelper(context)
        return settings.isNotificationLoyaltyPlantEnabled && RemoteConfig.isLoyaltyPlantReminderEnabled
    }

    override fun saveNotification(bundle: Bundle, type: ReminderType, message: String) {
        bundle.run {
            putString("bundle_key_notification_message", message)
            putSerializable("bundle_key_notification_type", type)
        }
    }

    /**
     * A null bundle, or a stored type that is not a ReminderType, leaves type null, so nothing is
     * logged or reset. A missing message is logged as an empty string.
     */
    override fun handleNotification(bundle: Bundle?) {
        val type = bundle
            ?.getSerializable("bundle_key_notification_type") as? ReminderType

        type?.let {
            val message = bundle?.getString("bundle_key_notification_message").orEmpty()
            MessengerAnalytics.logLocalEngagement(message)
        }

        when (type) {
            ReminderType.Join -> Unit
            // Resetting the check-in count to 0 lets shouldSchedule allow check-in reminders
            // again; the join count is left unchanged.
            ReminderType.CheckIn -> AppPreferences.loyaltyCheckInNotificationSentCount = 0
            else -> Unit
        }
    }

    /**
     * Both tags are cancelled before scheduling, so the check-in worker enqueued last is not
     * removed along with the rest.
     */
    override fun enableReminders(context: Context) {
        AppPreferences.hasUserDoCheckIn = true
        enqueueJoin(context)
        enqueueCheckIn(context)
        scheduleCheckIn(context)
    }

    override fun scheduleJoin(context: Context) {
        ReminderType.Join.scheduleWork(context, workManager)
    }

    override fun rescheduleAll(context: Context) {
        enqueueCheckIn(context)
        enqueueJoin(context)
    }

    override fun rescheduleCheckIn(context: Context) = enqueueCheckIn(context)

    override fun ensureCheckIn(context: Context) {
        enqueueCheckIn(context)
        ensureJoinScheduled(context)
    }

    override fun getJoinWorkInfo(context: Context): List<WorkInfo> =
        queryWorkInfo(context, ReminderType.Join)
}
