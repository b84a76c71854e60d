/*
 * Describes the two loyalty reminders. Each entry carries its work tag, title and message
 * resources, a period and an initial delay, and can enqueue its own worker. scheduleWork first
 * asks the scheduler singleton whether reminders may be shown, then checks the per-type display
 * limit, and only then enqueues the matching worker class through WorkScheduler.
 */
package loyalty.reminder

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import app.activity.AppPreferences
import app.remoteconfig.RemoteConfig
import app.res.ResourceIds
import app.work.WorkScheduler
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.CheckInReminderWorker
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.JoinReminderWorker
import java.util.concurrent.TimeUnit

/**
 * Defines loyalty reminder types and their scheduling metadata.
 */
internal enum class ReminderType(
    val workTag: WorkScheduler.WorkTag,
    private val period: Pair<Long, TimeUnit>,
    @param:StringRes val titleRes: Int,
    @param:StringRes val messageRes: Int,
    private val initialDelay: Pair<Long, TimeUnit>
) {

    /**
     * Period and initial delay both come from RemoteConfig.refreshInterval, evaluated once when
     * the enum entries are created, so later changes within the same process do not reach them.
     */
    Join(
        WorkScheduler.WorkTag.TAG_WORKER_NOTIFICATION_JOIN_LOYALTY,
        RemoteConfig.refreshInterval,
        ResourceIds.joinReminderTitle,
        ResourceIds.joinReminderMessage,
        RemoteConfig.refreshInterval
    ),

    CheckIn(
        WorkScheduler.WorkTag.TAG_WORKER_NOTIFICATION_CHECKIN,
        RemoteConfig.refreshInterval,
        ResourceIds.checkInReminderTitle,
        ResourceIds.checkInReminderMessage,
        RemoteConfig.refreshInterval
    );

    // Each reminder is shown at most three times.
    private fun shouldSchedule(): Boolean =
        when (this) {
            // A sent count of 2 still schedules; a count of 3 stops it.
            Join -> AppPreferences.loyaltyJoinNotificationSentCount < 3
            // Check-in also stops once plantTreeAllDone is set, whatever its count.
            CheckIn -> AppPreferences.loyaltyCheckInNotificationSentCount < 3 &&
                    !AppPreferences.plantTreeAllDone
        }

    /**
     * Join opens the program activity with the ShowInfo action, and check-in opens it with no
     * action. The string from buildUri is parsed into a Uri.
     */
    fun getActivityUri(context: Context): Uri =
        Uri.parse(
            when (this) {
                Join -> LoyaltyPlantProgramActivity.buildUri(
                    context,
                    LoyaltyPlantProgramActivity.Action.ShowInfo
                )

                CheckIn -> LoyaltyPlantProgramActivity.buildUri(context, null)
            }
        )

    /**
     * Does not check for work already queued under the tag; the scheduler's ensure helpers do that
     * before calling it. Workers are enqueued with the initial delay and no input data.
     */
    fun scheduleWork(context: Context, workManager: WorkScheduler) {
        if (!ReminderScheduler.scheduler.canShowReminders(context)) return

        if (shouldSchedule()) {
            when (this) {
                Join -> workManager.enqueue(
                    context = context,
                    initDelay = initialDelay.first,
                    timeUnit = initialDelay.second,
                    data = null,
                    tag = workTag,
                    clazz = JoinReminderWorker::class.java
                )

                CheckIn -> workManager.enqueue(
                    context = context,
                    initDelay = initialDelay.first,
                    timeUnit = initialDelay.second,
                    data = null,
                    tag = workTag,
                    clazz = CheckInReminderWorker::class.java
                )
            }
        }
    }
}
