package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.debug.push.MessengerAnalytics
import app.res.DrawableIds
import app.settings.BusNotificationChannel
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType

/**
 * Posts the reminder of the given type, as a local message on the main channel. Tapping it opens
 * the type's loyalty link through SplashActivity, with the extras that handleNotification reads.
 * Returns whether it was posted.
 */
internal fun postReminder(context: Context, type: ReminderType): Boolean {
    val message = context.getString(type.messageRes)
    val intent = Intent(Intent.ACTION_VIEW, type.getActivityUri(context))
        .setClass(context, SplashActivity::class.java)
        .putExtras(Bundle().also { ReminderScheduler.scheduler.saveNotification(it, type, message) })
    // One id per type, so a new reminder replaces the earlier one of its type.
    val id = type.workTag.tag.hashCode()
    val pendingIntent = PendingIntent.getActivity(context, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val posted = BusNotificationChannel.MainChannel.notifyIfPermitted(context, id) { builder ->
        builder.setSmallIcon(DrawableIds.ic_notification)
            .setContentTitle(context.getString(type.titleRes))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    }
    if (posted) MessengerAnalytics.logLocalReceived(message)
    return posted
}
