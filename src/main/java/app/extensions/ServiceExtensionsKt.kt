/*
 * Starts a service in the foreground using a notification built from a bus notification channel.
 * The channel and notification are prepared on the calling thread, and the start call is posted to
 * the main looper. Nothing happens below Android O.
 */
package app.extensions

import android.app.Notification
import android.app.Service
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.settings.BusNotificationChannel

/**
 * Creates the notification channel and the foreground notification, then starts the service
 * in the foreground from the main thread.
 */
internal fun Service.startForegroundSafetyWithNotification(
        id: Int,
        busNotificationChannel: BusNotificationChannel,
        notificationBuilder: ((NotificationCompat.Builder) -> Notification)?,
        foregroundServiceType: Int?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        busNotificationChannel.createChannel(applicationContext)
        var builder = busNotificationChannel.createNotificationBuilder(applicationContext)
        // A builder callback, when given, turns the channel's builder into the notification;
        // otherwise the plain build result is used.
        val foregroundNotification = notificationBuilder?.invoke(builder) ?: builder.build()

        Handler(Looper.getMainLooper()).post {
            postForegroundNotification(
              foregroundServiceType,
              this,
              id,
              foregroundNotification
            )
        }
    }
}

internal fun Service.startForegroundSafety(id: Int, busNotificationChannel: BusNotificationChannel, foregroundServiceType: Int?) {
    // Passing null means the channel's default notification is used.
    startForegroundSafetyWithNotification(id, busNotificationChannel, null, foregroundServiceType)
}

private fun postForegroundNotification(
  foregroundServiceType: Int?,
  service: Service,
  id: Int,
  foregroundNotification: Notification
) {
    try {
        // A non-null type goes to ServiceCompat with that type; null falls back to plain
        // Service.startForeground.
        foregroundServiceType?.let {
            ServiceCompat.startForeground(service, id, foregroundNotification, it)
        } ?: run {
            service.startForeground(id, foregroundNotification)
        }
    } catch (e: Exception) {
        // Failures to start in the foreground are ignored.
    }
}
