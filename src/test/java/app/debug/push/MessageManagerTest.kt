/*
 * Sends a push message through the app's messaging setup end to end. It registers MessageManager
 * and waits for associations, then hands an announcement to the FCM receiver. After idling the
 * main looper, it checks the single notification that was posted.
 */
package app.debug.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.TestEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageManagerTest {

    @Test
    fun anAnnouncementMessageShowsANotification() {
        val app = RuntimeEnvironment.getApplication()
        TestEnvironment.setUp(app)
        // Granted first so the notification code sees the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // as BaseApplication's "initMessengerManager" startup step
        MessengerManager.registerMessengers(listOf(MessageManager.instance), app)
        // Polls every 20 ms for up to 10 s until fetchAssociations returns non-null; at the
        // deadline the loop just stops and the test goes on.
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { MessengerManager.fetchAssociations() } == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        // Only data fields are set, with no notification payload, so the title and body can reach
        // the notification only through the app's own handling of the type key.
        ShadowfaxFCM.getInstance(app).onMessageReceived(
            RemoteMessage.Builder("bus@push").setData(
                mapOf("type" to "announcement", "title" to "Route 101 detour", "body" to "Stops moved for roadworks")
            ).build()
        )
        // Runs work posted to the main looper, so a notification posted from there is in place
        // before the manager is read.
        shadowOf(Looper.getMainLooper()).idle()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // singleOrNull is null for zero or for more than one notification, so either case fails
        // the next assertion.
        val notification = shadowOf(manager).allNotifications.singleOrNull()
        assertNotNull(notification)
        assertEquals("Route 101 detour", shadowOf(notification).contentTitle)
        assertEquals("Stops moved for roadworks", shadowOf(notification).contentText)
    }
}
