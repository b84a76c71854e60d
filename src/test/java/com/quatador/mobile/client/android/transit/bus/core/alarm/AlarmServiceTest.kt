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
import app.TestEnvironment
import app.alert.GetOnAlarmDialog
import app.settings.SettingsHelper
import app.api2.RouteRetrofit
import app.res.IdIds
import app.transit.Stop
import com.weltevio.bustracker.activities.AlarmActivity
import estimation2.EstimationRepository
import kotlinx.coroutines.runBlocking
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
import stubs.server.BusServer
import java.time.Clock
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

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
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun systemClock() {
        BusServer.clock = Clock.systemUTC()
    }

    private fun shandaoTemple(): Stop = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow()
        .pathList.first { it.pathId == 0 }.stopList.first { it.stopName == "Shandao Temple" }

    /** Starts the service with what the picker sent it. */
    private fun startScheduled(): ServiceController<AlarmService> {
        val intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
    }

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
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

    private fun Notification.text(): String? {
        val view = contentView?.apply(context, FrameLayout(context)) ?: return null
        return view.findViewById<TextView>(IdIds.notificationMessage)?.text?.toString()
    }

    private fun setStandInClock(time: LocalDateTime) {
        BusServer.clock = Clock.fixed(time.atZone(ZoneId.of("Asia/Taipei")).toInstant(), ZoneId.of("UTC"))
    }

    @Test
    fun aGetOnAlarmRingsWhenTheEstimateReachesTheChosenMinutesAndNotBefore() {
        val stop = shandaoTemple()
        val eight = LocalDateTime.now(ZoneId.of("Asia/Taipei")).withHour(8).withMinute(0).withSecond(0).withNano(0)
        setStandInClock(eight)
        val busAt = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!.estimations[stop.stopId].seconds
        // 5 min 30 s away: more than the 3 minutes chosen
        setStandInClock(eight.plusSeconds(busAt - 330L))
        AlarmService.scheduleGetOnAlarm(context, stop, 3)
        startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        assertEquals("Bus arrives in 5 min (alert 3 min before)", shadowOf(notifications).getNotification(1).text())
        assertNull(shadowOf(context).nextStartedActivity)

        // 3 min 50 s: within the 3 minutes (rounded up to the minute), at the next poll it rings
        setStandInClock(eight.plusSeconds(busAt - 230L))
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        var started: Intent? = null
        waitFor { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        assertEquals(AlarmActivity::class.java.name, started?.component?.className)
        assertEquals("Your bus arrives in about 3 min", started?.getStringExtra("message"))
        assertEquals("307: Shandao Temple (To Taipei City Hall)", started?.getStringExtra("title"))
    }

    @Test
    fun aGetOffAlarmRingsWhenTheLocationComesWithinTheMetres() {
        val stop = shandaoTemple()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val metresPerDegree = FloatArray(1).also { Location.distanceBetween(stop.lat, stop.lon, stop.lat + 0.01, stop.lon, it) }[0] * 100
        fun at(metresNorth: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = stop.lat + metresNorth / metresPerDegree
            longitude = stop.lon
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }

        AlarmService.scheduleGetOffAlarm(context, stop, stop.lon, stop.lat, 300)
        startScheduled()
        shadowOf(locations).simulateLocation(at(1000.5))
        waitFor { shadowOf(notifications).getNotification(1)?.text()?.startsWith("1.0km") == true }
        assertEquals("1.0km to your stop (alert at 300m)", shadowOf(notifications).getNotification(1).text())
        assertNull(shadowOf(context).nextStartedActivity)

        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(locations).simulateLocation(at(200.5))
        var started: Intent? = null
        waitFor { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        assertEquals(AlarmActivity::class.java.name, started?.component?.className)
        assertEquals("Your stop is 200m away", started?.getStringExtra("message"))
    }

    @Test
    fun theNotificationsCancelEndsTheAlarm() {
        val stop = shandaoTemple()
        AlarmService.scheduleGetOnAlarm(context, stop, 5)
        val service = startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        // the cancel of the alarm's notification (its cancel button and its dismissal)
        val cancel = shadowOf(shadowOf(notifications).getNotification(1).deleteIntent).savedIntent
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
        setStandInClock(LocalDateTime.now(ZoneId.of("Asia/Taipei")).withHour(3).withMinute(0))
        val firstBus = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!.estimations[stop.stopId].message
        AlarmService.scheduleGetOnAlarm(context, stop, 20)
        startScheduled()
        waitFor { shadowOf(notifications).getNotification(1)?.text() != null }

        assertEquals("$firstBus (alert 20 min before)", shadowOf(notifications).getNotification(1).text())
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        settle()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aCancelledPickerSchedulesNothingAndAChosenRowItsMinutes() {
        val stop = shandaoTemple()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        GetOnAlarmDialog.listenGetOnAlarm(activity, "get_on")
        fun picker(): AlertDialog {
            GetOnAlarmDialog.showGetOnAlarmPicker(activity, stop, "get_on")
            ShadowLooper.idleMainLooper()
            return (activity.supportFragmentManager.findFragmentByTag("get_on_alarm") as DialogFragment).dialog as AlertDialog
        }

        picker().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(context).nextStartedService)

        // rows: when arriving, 2, 3, 4... minutes
        picker().listView.performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper()
        assertEquals(180, shadowOf(context).nextStartedService.getIntExtra("offset", 0))
        assertEquals(3, SettingsHelper(context).lastGetOnAlarmMinutes)
    }

    @Test
    fun withTheLocationPermissionRefusedAGetOffAlarmNeverRings() {
        val stop = shandaoTemple()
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
