/*
 * sheet() sets stopActionDialog as a new activity's Compose content and idles so the dialog is
 * shown. It returns the latest dialog's decor view together with the list the callback appends to.
 * choose() clicks an action by title in that view and idles again before returning the list. Tests
 * read that list, and any screen started shows up on the application's shadow. The permission test
 * flips the notification and exact-alarm shadows between choices to reach each outcome.
 */
package bus.ui.view

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import app.ComposeTree
import app.StandIn
import app.TestEnvironment
import app.dialog.TripType
import app.res.DrawableIds
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A stop's action sheet: each action starts its screen or hands back its StopEvent. */
@RunWith(RobolectricTestRunner::class)
class StopActionSheetTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * choose() clicks by these titles, so each title must match the label the sheet shows for its
     * TripType.
     */
    private val actions = persistentListOf<Action<TripType>>(
        Action.DrawableAction("Arrival timer", TripType.ArrivalTimerType, DrawableIds.arrivalTimerIcon),
        Action.DrawableAction("Add stop", TripType.AddStopsType, DrawableIds.addStopsIcon),
        Action.DrawableAction("Arrival reminder", TripType.ArrivalReminderType, DrawableIds.reminderIcon)
    )

    /** Opens the sheet of the stop on a screen; returns the sheet's window and what it hands back. */
    private fun sheet(stop: Stop): Pair<View, MutableList<StopEvent?>> {
        // Nullable, because the callback hands back null when an action starts a screen itself or
        // the sheet closes without a choice.
        val events = ArrayList<StopEvent?>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { stopActionDialog(stop, actions) { events.add(it) } }
        ShadowLooper.idleMainLooper()
        // getLatestDialog is the most recently shown dialog, so each call must come right after
        // its own sheet opens.
        return ShadowDialog.getLatestDialog().window!!.decorView to events
    }

    private fun choose(stop: Stop, title: String): List<StopEvent?> {
        val (window, events) = sheet(stop)
        ComposeTree.click(window, title)
        ShadowLooper.idleMainLooper()
        return events
    }

    @Test
    fun anActionStartsItsScreenAndAnotherReturnsItsStopEvent() {
        val stop = StandIn.stop(context, 101, 0, 2)

        // The timer hands back a single null and starts StopTimeCheckActivity with the same stop
        // in its stop extra.
        assertEquals(listOf(null), choose(stop, "Arrival timer"))
        val started: Intent = shadowOf(context).nextStartedActivity
        assertEquals(StopTimeCheckActivity::class.java.name, started.component?.className)
        assertEquals(stop, started.getParcelableExtra<Stop>("stop"))

        assertEquals(listOf<StopEvent?>(StopEvent.StopAdd(stop)), choose(stop, "Add stop"))
    }

    // Rules and error paths

    @Test
    fun aReminderAsksForTheRefusedPermissionsFirst() {
        val stop = StandIn.stop(context, 101, 0, 2)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // With notifications off, the reminder asks for that permission instead of setting an
        // alarm.
        notifications.setNotificationsEnabled(false)
        assertEquals(listOf<StopEvent?>(StopEvent.NotificationPermissionRequest(stop)), choose(stop, "Arrival reminder"))

        notifications.setNotificationsEnabled(true)
        // With notifications on, refusing exact alarms turns the same choice into an alarm
        // permission request.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(listOf<StopEvent?>(StopEvent.AlarmPermissionRequest(stop)), choose(stop, "Arrival reminder"))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The system service reports the shadow's flag, so the final choice sees exact alarms
        // allowed.
        assertEquals(true, alarms.canScheduleExactAlarms())
        assertEquals(listOf<StopEvent?>(StopEvent.GetOnAlarm(stop)), choose(stop, "Arrival reminder"))
    }

    @Test
    fun aSheetClosedWithoutAChoiceReturnsNothing() {
        val events = sheet(StandIn.stop(context, 101, 0, 2)).second
        // back, as a tap outside, closes it
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Closing hands back one null and starts no screen.
        assertEquals(listOf(null), events)
        assertEquals(null, shadowOf(context).nextStartedActivity)
    }
}
