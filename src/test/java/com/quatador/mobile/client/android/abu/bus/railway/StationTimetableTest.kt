/*
 * Drives two station-timetable screens under Robolectric and checks what they show against the
 * station data that RailwayRepository loads from the server started for the class. The class setup
 * starts that server and pins the default time zone to Asia/Taipei, so departure times render as
 * the literal clock strings the tests expect. It restores the previous zone after all tests. Each
 * test builds MainActivity and triggers a navigation, then launches the recorded next started
 * activity through start. It reads the result from Compose text via ComposeScreen, or from the
 * view tree via texts and a RecyclerView given a manual layout pass.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import railway.RailwayRepository
import java.util.TimeZone

/** Station timetables against the stand-in's timetable: a TRA station from a train stop, and high-speed rail from its tile, and its app bar's station change. */
@RunWith(RobolectricTestRunner::class)
class StationTimetableTest {

    companion object {
        /**
         * Read when the companion is initialised, which happens before servers() changes the
         * default, so restore() can put the JVM-wide zone back for test classes that run later in
         * the same JVM.
         */
        private val zone = TimeZone.getDefault()

        @JvmStatic
        @BeforeClass
        fun servers() {
            // Started once for the class, before any test reads station data through
            // RailwayRepository.
            TestEnvironment.startServer()
            // Times are asserted as literal strings such as 11:50, which only match when
            // formatting uses this zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        }

        @JvmStatic
        @AfterClass
        fun restore() {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Launches the activity an Intent names by loading its component class reflectively and taking
     * it through Robolectric's setup lifecycle. The intent must carry an explicit component, or
     * the !! throws.
     */
    private fun start(intent: Intent): Activity {
        // The cast is unchecked because Class.forName returns Class<*>; nothing checks here that
        // the class is an Activity.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The stand-in's stations by id, named in the app's language. */
    private fun stations() = runBlocking { RailwayRepository().getRailwayData() }.getOrThrow().stationList.associateBy { it.stationId }

    /**
     * Collects the text of every TextView under a view, depth first in child order. Any other leaf
     * view adds nothing, so an empty or non-text subtree gives an empty list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aTrainStopsTimetableShowsItsStationsTrainsByDirection() {
        // The stop sheet of a train stop at Taoyuan station.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the timetable from a position rather than a station id; the assertions below
        // expect the screen to show station 1080 for this position.
        StationTimetableActivity.start(main, 24.9892, 121.3139)
        // Robolectric only records the intent that start requested, so the test launches it
        // itself.
        start(shadowOf(main).nextStartedActivity)

        val taoyuan = stations().getValue("1080")
        // Waiting for a row that begins with train 132 means the timetable has loaded before the
        // texts are read once; reading them earlier could miss the rows.
        ComposeScreen.waitUntil { ComposeScreen.texts().any { it.startsWith("132 ") } }
        val texts = ComposeScreen.texts()
        // The station name and both direction labels must all be shown; the failure message prints
        // every text on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf(taoyuan.name, taoyuan.direction0, taoyuan.direction1)))
        // The first page is the dir0 (to Taipei) side: the northbound trains 132 (11:50) and 1150 (17:56).
        val rows = texts.filter { it.contains(", departs at ") }
        // Each row begins with the train number and a space, so substringBefore(' ') extracts it.
        // The order is checked too, so reversed rows fail.
        assertEquals(rows.toString(), listOf("132", "1150"), rows.map { it.substringBefore(' ') })
        assertTrue(rows[0], rows[0].endsWith("11:50"))
    }

    @Test
    fun theHighSpeedRailTileShowsTheFirstStationsTrainsAndTheAppBarChangesTheStation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Depth-first search for the first view whose whole text equals text; returns null when
        // none does.
        fun withText(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
            else -> null
        }
        // The match is the tile's label TextView, which need not itself be clickable.
        var clicked = withText(main.findViewById<View>(R.id.dashboard_icon_wall)!!, main.getString(R.string.icon_wall_high_speed_rail))
        // performClick returns false when no click listener ran, so the loop climbs parents until
        // one handles the click or it passes the root and ends as null.
        while (clicked != null && !clicked.performClick()) clicked = clicked.parent as? View
        val railway = start(shadowOf(main).nextStartedActivity)

        // A lambda, so each call looks the RecyclerView up again; the nullable type lets the wait
        // poll before the list exists.
        val list = { railway.findViewById<RecyclerView?>(R.id.recycler_view) }
        fun shown(): List<String> {
            // A missing list and an empty adapter both count as 0, so the wait holds until rows
            // are bound.
            ComposeScreen.waitUntil { (list()?.adapter?.itemCount ?: 0) > 0 }
            // Measuring and laying out into a fixed 1080 by 1920 box makes the RecyclerView create
            // its row views; without a layout pass it has no children and texts() finds nothing.
            list()!!.measure(0, 0)
            list()!!.layout(0, 0, 1080, 1920)
            return texts(list()!!)
        }
        var shown = shown()
        // The activity title names the station in view, first H1000.
        assertEquals(stations().getValue("H1000").name, railway.title)
        // HSR Taipei, the first station of the HSR region: 603 leaves at 08:11, 614 ends there at 13:04, 661 leaves at 19:31.
        assertEquals(3, list()!!.adapter!!.itemCount)
        assertTrue(shown.toString(), shown.containsAll(listOf("603", "614", "661", "08:11", "13:04", "19:31")))

        // The app bar's station change, as a rider taps it, and HSR Taichung in its list.
        withText(railway.window.decorView, railway.getString(R.string.station_picker_action))!!.performClick()
        // Looked up by id so its name matches the picker's entries exactly.
        val taichung = stations().getValue("H1060")
        // The station picker is taken to be the most recently shown dialog, an AlertDialog with a
        // list.
        val stationList = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first throws when no entry equals the station name, which fails the test.
        val index = (0 until stationList.count).first { stationList.adapter.getItem(it) == taichung.name }
        // performItemClick needs a row view, its position and its id; getView builds a fresh row
        // for that position.
        stationList.performItemClick(stationList.adapter.getView(index, null, stationList), index, index.toLong())
        // Runs the queued main-looper work so the title and list show the new station before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertEquals(taichung.name, railway.title)
        // 603 ends at Taichung at 09:13, 614 leaves it at 12:00, 661 ends there at 20:33.
        shown = shown()
        assertTrue(shown.toString(), shown.containsAll(listOf("603", "614", "661", "09:13", "12:00", "20:33")))
    }
}
