package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.activity.AppPreferences
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType

/**
 * Reminds a checked-in user to check in again, then schedules the next reminder; ReminderType
 * stops scheduling after the third one shown or once every tree is done.
 */
class CheckInReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        if (postReminder(applicationContext, ReminderType.CheckIn)) {
            AppPreferences.loyaltyCheckInNotificationSentCount++
        }
        ReminderScheduler.scheduler.scheduleCheckIn(applicationContext)
        return Result.success()
    }
}
