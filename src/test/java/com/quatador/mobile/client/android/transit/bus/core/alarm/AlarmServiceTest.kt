/*
 * Runs the alarm service under Robolectric with a simulated clock and simulated location. A
 * scheduling call only records a started-service intent; startScheduled builds the service from
 * that intent. Tests then poll notification id 1 and the next started activity. A get-on alarm
 * compares the server's estimate with the chosen minutes. A get-off alarm compares simulated GPS
 * fixes with a distance in metres. Notification permission is granted before each test and the
 * clock is reset after it.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.StandIn
import app.TestEnvironment
import app.alert.GetOnAlarmDialog
import app.location.LocationHelper
import app.settings.SettingsHelper
import app.res.IdIds
import app.transit.Stop
import com.weltevio.bustracker.activities.AlarmActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** The get-on and get-off alarms, as the alarm pickers schedule them, run by the alarm service. */
@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)

    @Before
    fun notificationsAllowed() {
        // Granted before every test, since each alarm shows its state in notification 1, which the
        // tests read.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun systemClock() = StandIn.setClock(null)

    /** Route 101 (307), towards the City Hall: Shandao Temple */
    private fun shandaoTemple(): Stop = StandIn.stop(context, 101, 0, 2)

    /** Starts the service with what the picker sent it. */
    private fun startScheduled(): ServiceController<AlarmService> {
        // Takes the intent the scheduling call started. create plus startCommand, with flags 0 and
        // start id 1, then run the service as a start would.
        val intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls up to 300 times, 100 ms apart, and returns quietly on timeout; the assertion that
     * follows reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(100)
        }
    }

    /** Lets the polls and updates in flight arrive. */
    private fun settle() = repeat(10) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(100)
    }

    /**
     * Inflates the notification's custom content view into a throwaway FrameLayout and reads its
     * message TextView. Returns null when there is no content view or no such text view.
     */
    private fun Notification.text(): String? {
        val view = contentView?.apply(context, FrameLayout(context)) ?: return null
        return view.findViewById<TextView>(IdIds.notificationMessage)?.text?.toString()
    }

    @Test
    fun aGetOnAlarmRingsWhenTheEstimateReachesTheChosenMinutesAndNotBefore() {
        val stop = shandaoTemple()
        val eight = StandIn.today(8)
        StandIn.setClock(eight)
        // busAt is the seconds to the next bus at 08:00. The clock is then set 330 s before it, 5
        // min 30 s away.
        val busAt = StandIn.estimate(101, stop.stopId).first
        // 5 min 30 s away: more than the 3 minutes chosen
        StandIn.setClock(eight.plusSeconds(busAt - 330L))
        AlarmService.scheduleGetOnAlarm(context, stop, 3)
        startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        // 5 min 30 s left shows as 5 min. No alarm activity may start yet.
        assertEquals("Bus arrives in 5 min (alert 3 min before)", shadowOf(notifications).getNotification(1).text())
        assertNull(shadowOf(context).nextStartedActivity)

        // 3 min 50 s: within the 3 minutes (rounded up to the minute), at the next poll it rings
        StandIn.setClock(eight.plusSeconds(busAt - 230L))
        // Advancing the main looper 10 s lets the service's next poll run against the moved clock,
        // now 230 s before the bus.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        var started: Intent? = null
        // started is captured inside the condition because nextStartedActivity removes the intent
        // from Robolectric's queue when read.
        waitFor { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        assertEquals(AlarmActivity::class.java.name, started?.component?.className)
        assertEquals("Your bus arrives in about 3 min", started?.getStringExtra("message"))
        // The title combines route name, stop name and path name as route: stop (path).
        assertEquals("${stop.routeName}: ${stop.stopName} (${stop.pathName})", started?.getStringExtra("title"))
    }

    @Test
    fun aGetOffAlarmRingsWhenTheLocationComesWithinTheMetres() {
        val stop = shandaoTemple()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The distance across 0.01 degree of latitude at the stop, times 100, gives metres per
        // degree. at() divides by it, so at(1000.5) sets a latitude 1000.5 m north of the stop at
        // the same longitude.
        val metresPerDegree = FloatArray(1).also { Location.distanceBetween(stop.lat, stop.lon, stop.lat + 0.01, stop.lon, it) }[0] * 100
        fun at(metresNorth: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = stop.lat + metresNorth / metresPerDegree
            longitude = stop.lon
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }

        // The longitude is passed before the latitude, with a 300 m alert radius.
        AlarmService.scheduleGetOffAlarm(context, stop, stop.lon, stop.lat, 300)
        startScheduled()
        shadowOf(locations).simulateLocation(at(1000.5))
        val km = LocationHelper.formatDistance(1000)
        waitFor { shadowOf(notifications).getNotification(1)?.text()?.startsWith(km) == true }
        assertEquals("$km to your stop (alert at ${LocationHelper.formatDistance(300)})", shadowOf(notifications).getNotification(1).text())
        assertNull(shadowOf(context).nextStartedActivity)

        // Two seconds pass before the next fix. 200.5 m north is inside the 300 m radius, so the
        // alarm activity must start.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(locations).simulateLocation(at(200.5))
        var started: Intent? = null
        waitFor { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        assertEquals(AlarmActivity::class.java.name, started?.component?.className)
        assertEquals("Your stop is ${LocationHelper.formatDistance(200)} away", started?.getStringExtra("message"))
    }

    @Test
    fun theNotificationsCancelEndsTheAlarm() {
        val stop = shandaoTemple()
        // 5 min 30 s before a bus, so that the 3-minute alarm waits (at the real time there may be no bus)
        val eight = StandIn.today(8)
        StandIn.setClock(eight)
        StandIn.setClock(eight.plusSeconds(StandIn.estimate(101, stop.stopId).first - 330L))
        AlarmService.scheduleGetOnAlarm(context, stop, 3)
        val service = startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        // the cancel of the alarm's notification (its cancel button and its dismissal)
        val cancel = shadowOf(shadowOf(notifications).getNotification(1).deleteIntent).savedIntent
        // The notification's delete intent is delivered back to the same service as start id 2.
        // That must cancel notification 1 and make the service stop itself.
        service.withIntent(cancel).startCommand(0, 2)
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(notifications).getNotification(1))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    // Rules and error paths

    @Test
    fun anEstimateThatIsNotATimeShowsItsStatusAndNeverRings() {
        val stop = shandaoTemple()
        // before the first bus of the day the stand-in gives the time of the first one, not seconds
        StandIn.setClock(StandIn.today(3))
        // The second part of the estimate pair is its message, here the first bus's time, which
        // the notification shows together with the alert minutes.
        val firstBus = StandIn.estimate(101, stop.stopId).second
        AlarmService.scheduleGetOnAlarm(context, stop, 20)
        startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        assertEquals("$firstBus (alert 20 min before)", shadowOf(notifications).getNotification(1).text())
        // Ten seconds of looper time and the settling rounds pass, yet no alarm activity may start
        // for an estimate that is not in seconds.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        settle()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aCancelledPickerSchedulesNothingAndAChosenRowItsMinutes() {
        val stop = shandaoTemple()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The listener for the get_on request key is registered before any picker is shown.
        // picker() shows the dialog and fetches it from the fragment tagged get_on_alarm.
        GetOnAlarmDialog.listenGetOnAlarm(activity, "get_on")
        fun picker(): AlertDialog {
            GetOnAlarmDialog.showGetOnAlarmPicker(activity, stop, "get_on")
            ShadowLooper.idleMainLooper()
            return (activity.supportFragmentManager.findFragmentByTag("get_on_alarm") as DialogFragment).dialog as AlertDialog
        }

        // Dismissing with the negative button must start no service.
        picker().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(context).nextStartedService)

        // rows: when arriving, 2, 3, 4... minutes
        picker().listView.performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper()
        // Row 2 is 3 minutes. It is sent as an offset of 180 seconds (3 × 60) and stored as the
        // last chosen minutes.
        assertEquals(180, shadowOf(context).nextStartedService.getIntExtra("offset", 0))
        assertEquals(3, SettingsHelper(context).lastGetOnAlarmMinutes)
    }

    @Test
    fun withTheLocationPermissionRefusedAGetOffAlarmNeverRings() {
        val stop = shandaoTemple()
        // Both location permissions are refused, so even a fix right at the stop, 0 m away, must
        // not start the alarm.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        AlarmService.scheduleGetOffAlarm(context, stop, stop.lon, stop.lat, 300)
        startScheduled()
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = stop.lat
            longitude = stop.lon
        })
        settle()
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
