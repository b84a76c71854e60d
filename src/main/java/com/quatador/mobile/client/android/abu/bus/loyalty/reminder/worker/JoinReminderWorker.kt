package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.activity.AppPreferences
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType

/**
 * Reminds a user who has not checked in to join the program, then schedules the next reminder;
 * ReminderType stops scheduling after the third one shown.
 */
class JoinReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        if (postReminder(applicationContext, ReminderType.Join)) {
            AppPreferences.loyaltyJoinNotificationSentCount++
        }
        ReminderScheduler.scheduler.scheduleJoin(applicationContext)
        return Result.success()
    }
}
