/*
 * Runs the TRA schedule flow under Robolectric. It saves a search, opens the schedule home from
 * the dashboard tile, picks a time and searches, then checks the result rows against their live
 * delays. Other tests check the filter tabs, the empty state and a train's stop list.
 * RailwayRepository and the direct liveboard request both read from the server that
 * TestEnvironment starts. Compose screens are read and clicked through ComposeScreen, while
 * activity launches are replayed from Robolectric's record of the next started intent via start.
 * The companion's zone change must be in place for the literal times in trains and the assertions
 * to match.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.ComposeScreen
import app.TestEnvironment
import com.google.android.material.R as MaterialR
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.gson.JsonParser
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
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
import railway.TripDirection
import usecase.SaveSearchUsecase
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

/**
 * The TRA schedule search from the icon wall against the stand-in's timetable (Taipei 1000 to
 * Hsinchu 1210: trains 111 at 07:00, 1123 at 08:15 and 145 at 18:00), with the delays of its live
 * board, and a train's stops.
 */
@RunWith(RobolectricTestRunner::class)
class TrainScheduleTest {

    companion object {
        /**
         * Read at class initialisation, before servers() replaces the default, so restore() can
         * give back the JVM-wide zone for classes that run afterwards.
         */
        private val zone = TimeZone.getDefault()

        @JvmStatic
        @BeforeClass
        fun servers() {
            // liveDelays calls this again to get the base URL it returns.
            TestEnvironment.startServer()
            // The stand-in's timetable is in Taiwan time, as a phone there would be.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        }

        @JvmStatic
        @AfterClass
        fun restore() {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Each train number is paired with its departure time, in the order the result lists them; the
     * numbers also build the liveboard query in liveDelays.
     */
    private val trains = listOf("111" to "07:00", "1123" to "08:15", "145" to "18:00")
    /**
     * Used with matches, so the whole text must fit: a row with or without a trailing delay label
     * matches, but longer text merely containing the phrase does not.
     */
    private val rowPattern = Regex("Train (\\d+) departs at .*")

    /** The stand-in's stations by id, named in the app's language. */
    private fun stations() = runBlocking { RailwayRepository().getRailwayData() }.getOrThrow().stationList.associateBy { it.stationId }

    /**
     * Reads the screen afresh on each call, so waits that poll rows() see updates.
     */
    private fun rows() = ComposeScreen.texts().filter { it.matches(rowPattern) }

    /**
     * Builds the dashboard, clicks the icon-wall tile whose label is the string resource label,
     * and launches whichever activity that click requested.
     */
    private fun openFromTile(label: Int): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tile(view: View): View? = when {
            view is TextView && view.text == main.getString(label) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { tile(view.getChildAt(it)) }
            else -> null
        }
        var clicked = tile(main.findViewById<View>(R.id.dashboard_icon_wall)!!)
        // Climbs from the label until a view's click listener handles the click; clicked ends as
        // null if none does.
        while (clicked != null && !clicked.performClick()) clicked = clicked.parent as? View
        return start(shadowOf(main).nextStartedActivity)
    }

    /**
     * Requires an explicit component; the named class is taken through setup() so its content
     * exists before ComposeScreen reads it.
     */
    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Epoch milliseconds for today at hour:minute in the default zone. Seconds and milliseconds
     * keep their current values, so todayAt(0, 0) is up to a minute past midnight.
     */
    private fun todayAt(hour: Int, minute: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.timeInMillis

    /** The result of a search of the home screen, as its search button starts it. */
    private fun result(origin: String, destination: String, time: Long): Activity {
        // The home activity only serves as the caller of start; its own screen is not used.
        val home = Robolectric.buildActivity(TrainScheduleHomeActivity::class.java).setup().get()
        // With Departure, the tests expect all three trains at todayAt(0, 0) and none at
        // todayAt(23, 30), after the last one at 18:00.
        TrainScheduleResultActivity.start(home, TrainScheduleResultActivity.SearchParams(origin, destination, TripDirection.Departure, time))
        return start(shadowOf(home).nextStartedActivity)
    }

    /** The delay of each running train, as the stand-in's live board gives it now. */
    private fun liveDelays(): Map<String, Int> {
        // Asks the liveboard directly with the comma-joined numbers, for example
        // trainNos=111,1123,145, to learn the delays the screen should show.
        val body = URL(TestEnvironment.startServer() + "api/tra/liveboard?trainNos=" + trains.joinToString(",") { it.first }).readText()
        // Expects a JSON array of objects, each with trainNo and delayTime; a train missing from
        // the array gets no entry and counts as 0 below.
        return JsonParser.parseString(body).asJsonArray.associate { it.asJsonObject["trainNo"].asString to it.asJsonObject["delayTime"].asInt }
    }

    @Test
    fun aSearchBetweenTwoStationsListsTheDataSetsTrainsWithTheirDelays() {
        val stations = stations()
        // Saving this search first gives the home screen a history item whose tap fills in both
        // stations.
        SaveSearchUsecase().execute(stations.getValue("1000"), stations.getValue("1210"), TripDirection.Departure)

        val home = openFromTile(R.string.icon_wall_train_schedule) as AppCompatActivity
        // The history row is found by its accessibility text, built from the two station names.
        val history = home.getString(R.string.talkback_train_history_item, stations.getValue("1000").name, stations.getValue("1210").name)
        ComposeScreen.waitUntil { history in ComposeScreen.texts() }
        ComposeScreen.click(history)
        // The schedule time: today from midnight.
        ComposeScreen.click(ComposeScreen.texts().first { it.matches(Regex("\\d\\d:\\d\\d")) })
        // The picker is a fragment tagged time_picker that appears after the click, so the test
        // waits for it before casting.
        ComposeScreen.waitUntil { home.supportFragmentManager.findFragmentByTag("time_picker") != null }
        val picker = home.supportFragmentManager.findFragmentByTag("time_picker") as MaterialTimePicker
        // a 12-hour clock keeps the shown half of the day: midnight is 0 in its AM
        picker.requireDialog().findViewById<View>(MaterialR.id.material_clock_period_am_button)!!.performClick()
        picker.setHour(0)
        picker.setMinute(0)
        // Confirming applies 00:00, which the wait below checks on screen.
        picker.requireDialog().findViewById<View>(MaterialR.id.material_timepicker_ok_button)!!.performClick()
        ComposeScreen.waitUntil { ComposeScreen.texts().any { it.contains("00:00") } }
        // The search button starts the result screen as another activity, which is checked and
        // launched next.
        ComposeScreen.click(home.getString(R.string.bal_train_schedule_search_btn))

        val search = shadowOf(home).nextStartedActivity
        assertEquals(TrainScheduleResultActivity::class.java.name, search.component?.className)
        start(search)
        // All three rows must be on screen before their delays are checked.
        ComposeScreen.waitUntil { rows().size == trains.size }
        // The delays are there once the live board has answered.
        val delays = liveDelays()
        // Waits for a late label only when some train is late; with none late there is nothing
        // more to wait for.
        if (delays.values.any { it > 0 }) ComposeScreen.waitUntil { rows().any { it.contains("min late") } }
        // Rows are compared by index, so their order must match trains.
        trains.forEachIndexed { index, (code, time) ->
            val row = rows()[index]
            val delay = delays[code] ?: 0
            assertTrue(row, row.startsWith("Train $code departs at $time"))
            // A train with delay 5 must end in 5 min late; a train with delay 0, or one missing
            // from the board, must not end in a late label.
            assertEquals(row, delay > 0, row.endsWith("$delay min late"))
        }
    }

    @Test
    fun theTabsFilterReservedLocalAndAccessibleTrains() {
        // Opened directly at todayAt(0, 0), so every train of the day is in range.
        val result = result("1000", "1210", todayAt(0, 0)) as AppCompatActivity
        ComposeScreen.waitUntil { rows().size == trains.size }
        // Reads the view model's current state, so each tab's train list is checked, including
        // tabs that are not on screen.
        val state = ViewModelProvider(result)[TrainScheduleResultViewModel::class.java].uiStateFlow.value
        // The casts fail the test if the state is not Result or a tab holds no Trains; the keys
        // are the localized tab titles.
        val tabs = (state as TrainScheduleResultViewModel.TabsState.Result).trainTabs.associate { tab ->
            result.getString(tab.titleRes) to (tab.result as TrainScheduleResultViewModel.TrainsTab.TabResult.Trains).trains.map { it.train.number }
        }
        // The expected split: 1123 is the only local train, and 111 and 145 are both the reserved
        // and the accessible ones.
        assertEquals(
            mapOf(
                result.getString(R.string.trainFilterAll) to listOf("111", "1123", "145"),
                result.getString(R.string.trainFilterReserved) to listOf("111", "145"),
                result.getString(R.string.trainFilterLocalTrain) to listOf("1123"),
                result.getString(R.string.trainFilterHandicap) to listOf("111", "145"),
            ),
            tabs
        )
    }

    @Test
    fun aTimeWithNoTrainShowsTheNoTrainView() {
        val result = result("1000", "1210", todayAt(23, 30))
        ComposeScreen.waitUntil { ComposeScreen.texts().contains(result.getString(R.string.railway_result_no_train_title)) }
        // No row may appear alongside the empty-state title.
        assertTrue(rows().isEmpty())
    }

    @Test
    fun aTrainOfTheResultShowsItsStops() {
        val result = result("1000", "1210", todayAt(0, 0))
        ComposeScreen.waitUntil { rows().size == trains.size }
        // Clicks the row containing this text; the click must start TrainInfoActivity.
        ComposeScreen.click("Train 111 departs")
        val info = shadowOf(result).nextStartedActivity
        assertEquals(TrainInfoActivity::class.java.name, info.component?.className)
        start(info)
        // Train 111's expected stops in order, by id, named through the repository.
        val names = listOf("1000", "1080", "1210", "3300").map { stations().getValue(it).name }
        // Waiting for the last stop means the whole stop list is present before it is read.
        ComposeScreen.waitUntil { ComposeScreen.texts().any { it.startsWith(names[3] + ", arrives") } }
        val stops = ComposeScreen.texts().filter { it.contains(", arrives ") }
        // Stop rows read as name, arrives ..., and their order and count must match exactly.
        assertEquals(names, stops.map { it.substringBefore(", arrives") })
        // An intermediate stop shows both an arrival and a departure time.
        assertEquals("${names[1]}, arrives 07:32, departs 07:34", stops[1])
    }
}
