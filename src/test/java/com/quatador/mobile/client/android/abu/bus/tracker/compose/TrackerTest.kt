/*
 * Exercises vehicle tracking, reached through the main screen's tile, with the clock fixed at
 * 10:00. A newly added plate must show the route, next stop and minutes that the server computes.
 * Renames, sorting and removals must show up in the account's first bus group on the server. A
 * signed-out user must be sent to sign-in. Before each test the sign-in process is started,
 * WorkManager is made to exist and the migration status is reset. signIn stores local buses first
 * so that the status fetch after sign-in runs with them present. accountBuses reads the server's
 * bus groups directly, independent of the screen.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkManager
import app.ComposeScreen
import app.StandIn
import app.TestEnvironment
import app.viewWithText
import app.api.MigrationStatusApi
import app.api2.PreferenceRetrofit
import app.model.LocalBus
import app.storage.BusStore
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.core.ui.DashBoardTableLayout
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import java.net.URL
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Vehicle tracking, from the main screen's tile, against the preference and bus stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TrackerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * A getter, so each use reads Robolectric's current application instead of one captured when
     * the test instance was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PhoenixAccountManagerTest.startProcess(app)
        // runCatching swallows any failure here, such as initialize throwing because an earlier
        // test already created WorkManager.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // Returns MigrationStatusApi to its initial state, so each test's sign-in starts the
        // status fetch afresh.
        MigrationStatusApi.reset()
        // data set: KKA-0307 runs route 307 (key 101) all day, KKA-0300 route 300 from 06:00 to 09:00
        StandIn.setClock(StandIn.today(10))
    }

    @After
    fun tearDown() = StandIn.setClock(null)

    /** Signs in; the buses kept on the device go to the account's bus group, as on the app's first sign-in. */
    private fun signIn(user: String, vararg local: LocalBus) {
        // The buses are saved before the sign-in and the status fetch, which run in that order, as
        // on a first sign-in.
        BusStore(app).apply { local.forEach(::add) }.save()
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), user)
        runBlocking { MigrationStatusApi.fetchStatus(app) }
    }

    /**
     * Goes from SplashActivity to MainActivity using the intent the splash started, and idles so
     * the icon wall is filled. It clicks the tile found by its label; the !! fails the test if the
     * tile is missing. It checks the started intent's class before building TrackerActivity from
     * it.
     */
    private fun openTracker(): TrackerActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        viewWithText(main.findViewById<DashBoardTableLayout>(R.id.dashboard_icon_wall), main.getString(R.string.icon_wall_vehicle_tracking))!!
            .performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TrackerActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(TrackerActivity::class.java, intent).setup().get()
    }


    /**
     * Fetches the account's bus groups from the server and maps the first group's buses to
     * alias-and-plate pairs in server order. getOrThrow and first make a failed call or an empty
     * group list fail the test, and a null bus list becomes empty.
     */
    private fun accountBuses() = runBlocking { PreferenceRetrofit.api.getBusGroups() }.getOrThrow()
        .busGroups.first().buses.orEmpty().map { it.alias to it.licensePlate }

    /**
     * Creates a tracker for plate KKA-0307 named Morning bus. The four texts from the name onwards
     * must be name, plate, route with next stop, and minutes left.
     */
    @Test
    fun aPlateAddedToTheTrackerShowsTheStateAndEstimateThatTheBusServerComputes() {
        signIn("tracking rider")
        val tracker = openTracker()
        ComposeScreen.click(tracker.getString(R.string.tracker_create_title))
        ComposeScreen.type(tracker, tracker.getString(R.string.tracker_description_label), "KKA-0307")
        ComposeScreen.type(tracker, tracker.getString(R.string.tracker_name_label), "Morning bus")
        ComposeScreen.click(tracker, tracker.getString(R.string.tracker_dialog_positive))

        // where the bus server puts the plate's bus (route 307, the trip that left at 09:54) and its next stop's estimate
        val bus = InflaterInputStream(URL(TestEnvironment.startServer() + "api/bus/KKA-0307").openStream()).reader().readText()
        val stop = Regex("sid=\"(\\d+)\" szh=\"([^\"]*)\"").find(bus)!!
        val seconds = StandIn.estimate(101, stop.groupValues[1].toInt()).first
        val state = "307 - " + stop.groupValues[2]
        // Whole minutes by integer division, e.g. 359 s gives 5.
        val estimate = tracker.getString(R.string.minutesLeft, seconds / 60)
        ComposeScreen.waitUntil { state in ComposeScreen.texts(tracker) }
        val texts = ComposeScreen.texts(tracker)
        // The sublist starts at the name and is exactly four long, so any extra text between these
        // four fails the assertion.
        assertEquals(listOf("Morning bus", "KKA-0307", state, estimate),
            texts.subList(texts.indexOf("Morning bus"), texts.indexOf("Morning bus") + 4))
        assertEquals(listOf("Morning bus" to "KKA-0307"), accountBuses())
    }

    /**
     * Signs in with two local buses. At 10:00 the night bus is past its 06:00 to 09:00 run, so the
     * stop text is awaited before editing.
     */
    @Test
    fun aBusOffItsShiftIsStoppedAndItsEditSortAndRemovalAreKeptOnTheAccount() {
        signIn("editing rider", LocalBus("Night bus", "KKA-0300"), LocalBus("Morning bus", "KKA-0307"))
        val tracker = openTracker()
        ComposeScreen.waitUntil { tracker.getString(R.string.stringStop) in ComposeScreen.texts(tracker) }

        ComposeScreen.click(tracker, "Night bus")
        ComposeScreen.click(tracker, tracker.getString(R.string.tracker_function_edit))
        ComposeScreen.type(tracker, tracker.getString(R.string.tracker_name_label), "School bus")
        ComposeScreen.click(tracker, tracker.getString(R.string.tracker_dialog_positive))
        ComposeScreen.waitUntil { "School bus" in ComposeScreen.texts(tracker) }
        // After the rename, the server's group must hold the new alias with the same plate and
        // keep the original order.
        assertEquals(listOf("School bus" to "KKA-0300", "Morning bus" to "KKA-0307"), accountBuses())

        // the sort dialog lists the buses in their order and sends that order back
        ComposeScreen.click(tracker.getString(R.string.tracker_manager_sort_title))
        // Confirming the sort dialog without moving anything must send back the current order, so
        // the server's list is unchanged.
        ComposeScreen.waitUntil { tracker.getString(R.string.tracker_manager_sort_message) in ComposeScreen.texts(tracker) }
        ComposeScreen.click(tracker, tracker.getString(R.string.tracker_manager_manage_edit_button))
        ComposeScreen.waitUntil { tracker.getString(R.string.tracker_manager_sort_message) !in ComposeScreen.texts(tracker) }
        assertEquals(listOf("School bus" to "KKA-0300", "Morning bus" to "KKA-0307"), accountBuses())

        // Removal is checked on the server as well: only the renamed bus remains.
        ComposeScreen.click(tracker, "Morning bus")
        ComposeScreen.click(tracker, tracker.getString(R.string.tracker_function_remove))
        ComposeScreen.waitUntil { "Morning bus" !in ComposeScreen.texts(tracker) }
        assertEquals(listOf("School bus" to "KKA-0300"), accountBuses())
    }

    /**
     * With no sign-in, the tracker's item starts the account activity instead of listing buses.
     */
    @Test
    fun signedOutItAsksForSignIn() {
        val tracker = openTracker()
        ComposeScreen.click(tracker, tracker.getString(R.string.list_item_text_3))
        assertEquals(PhoenixActivity::class.java.name, shadowOf(tracker).nextStartedActivity.component?.className)
    }
}
