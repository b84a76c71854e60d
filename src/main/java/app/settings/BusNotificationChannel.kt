package app.settings

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.res.ResourceIds

/**
 * The app's notification channels: MainChannel for push messages, AlarmMainChannel for bus alarms
 * and reminders.
 */
enum class BusNotificationChannel(
    private val channelId: String,
    @StringRes private val nameRes: Int,
    private val importance: Int
) {
    MainChannel("main", ResourceIds.notification_category_title, NotificationManagerCompat.IMPORTANCE_DEFAULT),
    AlarmMainChannel("alarm_main", ResourceIds.alert_notification_title, NotificationManagerCompat.IMPORTANCE_HIGH);

    /**
     * Creating an existing channel again only updates its name.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder(channelId, importance)
            .setName(context.getString(nameRes))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    fun createNotificationBuilder(context: Context) = NotificationCompat.Builder(context, channelId)

    /**
     * Posts the notification under this id only while the app may post notifications (always
     * below API 33), and returns whether it was posted.
     */
    fun notifyIfPermitted(context: Context, id: Int, build: (NotificationCompat.Builder) -> Notification): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        createChannel(context)
        NotificationManagerCompat.from(context).notify(id, build(createNotificationBuilder(context)))
        return true
    }

    fun showNotification(context: Context, id: Int, build: (NotificationCompat.Builder) -> Notification) {
        notifyIfPermitted(context, id, build)
    }
}
