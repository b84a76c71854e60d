package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import railway.RailwayRepository
import java.util.TimeZone

/** Station timetables against the stand-in's timetable: a TRA station from a train stop, and high-speed rail from its tile. */
@RunWith(RobolectricTestRunner::class)
class StationTimetableTest {

    companion object {
        private val zone = TimeZone.getDefault()

        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        }

        @JvmStatic
        @AfterClass
        fun restore() {
            TimeZone.setDefault(zone)
        }
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The stand-in's stations by id, named in the app's language. */
    private fun stations() = runBlocking { RailwayRepository().getRailwayData() }.getOrThrow().stationList.associateBy { it.stationId }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aTrainStopsTimetableShowsItsStationsTrainsByDirection() {
        // The stop sheet of a train stop at Taoyuan station.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StationTimetableActivity.start(main, 24.9892, 121.3139)
        start(shadowOf(main).nextStartedActivity)

        val taoyuan = stations().getValue("1080")
        ComposeScreen.waitUntil { ComposeScreen.texts().any { it.startsWith("132 ") } }
        val texts = ComposeScreen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(taoyuan.name, taoyuan.direction0, taoyuan.direction1)))
        // The first page is the dir0 (to Taipei) side: the northbound trains 132 (11:50) and 1150 (17:56).
        val rows = texts.filter { it.contains(", departs at ") }
        assertEquals(rows.toString(), listOf("132", "1150"), rows.map { it.substringBefore(' ') })
        assertTrue(rows[0], rows[0].endsWith("11:50"))
    }

    @Test
    fun theHighSpeedRailTileShowsTheFirstStationsTrains() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tile(view: View): View? = when {
            view is TextView && view.text == main.getString(R.string.icon_wall_high_speed_rail) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { tile(view.getChildAt(it)) }
            else -> null
        }
        var clicked = tile(main.findViewById<View>(R.id.dashboard_icon_wall)!!)
        while (clicked != null && !clicked.performClick()) clicked = clicked.parent as? View
        val railway = start(shadowOf(main).nextStartedActivity)

        val list = { railway.findViewById<RecyclerView?>(R.id.recycler_view) }
        ComposeScreen.waitUntil { (list()?.adapter?.itemCount ?: 0) > 0 }
        val recycler = list()!!
        assertEquals(stations().getValue("H1000").name, railway.title)
        // HSR Taipei, the first station of the HSR region: 603 leaves at 08:11, 614 ends there at 13:04, 661 leaves at 19:31.
        assertEquals(3, recycler.adapter!!.itemCount)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 1920)
        val shown = texts(recycler)
        assertTrue(shown.toString(), shown.containsAll(listOf("603", "614", "661", "08:11", "13:04", "19:31")))
    }
}
