/*
 * Tests the main screen's favourites tab after TestEnvironment.startServer() has run once for the
 * class. Each test seeds device groups through favorites(), builds MainActivity and waits for the
 * favourites pager to show estimate rows. It then checks the rows, the tabs, or what a row's
 * action sheet does. estimations() walks the view tree for TextViews with the estimation id, and
 * rows() applies it to the pager. expected() renders freshly fetched estimates through
 * EstimationChangePayload and styledText, so rows and expectations use the same formatting.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Configuration
import androidx.work.WorkManager
import app.ComposeScreen
import com.google.android.material.tabs.TabLayout
import app.StandIn
import app.TestEnvironment
import app.dialogWindow
import app.res.ResourceIds
import app.viewWithText
import app.api2.RouteRetrofit
import app.favorites3.FavoritesStore
import app.settings.AppSettings
import app.transit.EstimationStatus
import app.transit.Stop
import arrival.EstimationFactory
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import app.composeTexts
import org.robolectric.Shadows.shadowOf
import estimation.EstimationChangePayload
import estimation.styledText
import estimation2.EstimationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The favourites tab of the main screen: a stop group's page with its stops' estimates from the stand-in. */
@RunWith(RobolectricTestRunner::class)
// tall enough for the icon wall and both rows
@Config(qualifiers = "h1200dp")
class FavoritesTabTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Depth-first, so rows come back in layout order; a matching TextView is returned without
     * looking inside it.
     */
    private fun estimations(view: View): List<TextView> = when {
        view.id == R.id.estimation && view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { estimations(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts that the stand-in's estimates of [stops] make now. */
    private fun expected(stops: List<Stop>): List<String> {
        // Fetched anew at every call, so the expectation follows the server's current minutes.
        val route = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!
        return stops.map { stop ->
            val estimation = route.estimations[stop.stopId]
            // Starting from Loading and applying the fetched estimation builds the text a row
            // shows for the same data; a stop missing from the map passes null.
            EstimationChangePayload(stop, EstimationStatus.Loading, null)
                .withEstimation(EstimationFactory.status(estimation), estimation).styledText(app, AppSettings.isChineseLocale()).toString()
        }
    }

    /**
     * JUnit makes a new instance for each test, so the route file is fetched once per test on
     * first use.
     */
    private val stops by lazy {
        runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow().pathList.first { it.pathId == 0 }.stopList
    }

    /** The device's favourite groups, as the add-stop dialog makes them. */
    private fun favorites(vararg groups: Pair<String, List<Stop>>) {
        // WorkManager.initialize throws if it already ran in this process; runCatching absorbs
        // that.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestEnvironment.favorites(app, *groups)
    }

    private fun rows(main: MainActivity): List<TextView> = estimations(main.findViewById(R.id.dashboard_favorites_pager))

    @Test
    fun aGroupsTwoStopsShowTheirEstimatesOnTheMainScreensTab() {
        val stops = stops.take(2)
        favorites("Commute" to stops)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<View>(R.id.dashboard_favorites_pager)
        // A row reading "Wait" has no estimate yet, so the comparison starts only once both rows
        // have one.
        ComposeScreen.waitUntil { estimations(pager).size == 2 && estimations(pager).none { it.text.toString() == "Wait" } }
        // the rows change at each poll, the stand-in's minutes at each fetch: they agree by the next poll
        ComposeScreen.idleUntil(60) { estimations(pager).map { it.text.toString() } == expected(stops) }
        // Asserting again after the loop reports both lists if they still differ.
        assertEquals(expected(stops), estimations(pager).map { it.text.toString() })
        // The group's name is the title of its tab.
        assertEquals("Commute", main.findViewById<TabLayout>(R.id.dashboard_favorites_tabs).getTabAt(0)!!.text.toString())
    }

    @Test
    fun twoGroupsAreTwoTabsAndTheTabLinkSelectsTheSecond() {
        // the newest group comes first
        favorites("Home" to stops.drop(1).take(2), "Work" to stops.take(1))
        // tab=1 counts from zero, so with Work first and Home second the link should select Home.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_scheme) + "://favorites?tab=1"))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.dashboard_favorites_tabs)
        ComposeScreen.waitUntil { tabs.tabCount == 2 }
        // Work was added last, so it is tab 0.
        assertEquals(listOf("Work", "Home"), (0 until 2).map { tabs.getTabAt(it)!!.text.toString() })
        // The pager page and the selected tab must both follow the link.
        assertEquals(1, main.findViewById<ViewPager2>(R.id.dashboard_favorites_pager).currentItem)
        assertEquals(1, tabs.selectedTabPosition)
    }

    @Test
    fun aRowsTimeIsHowLongItsEstimateHasStood() {
        // at a fixed stand-in time the estimates stay as they are from poll to poll
        StandIn.setClock(StandIn.today(10))
        favorites("Commute" to stops.take(1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The time text sits beside the estimate, not inside it. The lambda climbs from the
        // estimate TextView through its parents and reads the first ancestor that contains an
        // R.id.time view. It yields null unless there is exactly one row.
        val time = { rows(main).singleOrNull()?.let { row -> generateSequence(row as View) { it.parent as? View }.firstNotNullOf { it.findViewById<TextView>(R.id.time) }.text.toString() } }
        ComposeScreen.waitUntil { rows(main).singleOrNull()?.text?.toString().let { it != null && it != "Wait" } }
        // Right after the first fetch the estimate has stood for no time.
        assertEquals("0 sec", time())
        // the next poll, 20 s on (the default update frequency)
        ComposeScreen.idleUntil(60) { time() != "0 sec" }
        // Reads the seconds out of "N sec"; any other text makes matchEntire return null and !!
        // throw.
        val seconds = Regex("(\\d+) sec").matchEntire(time()!!)!!.groupValues[1].toInt()
        // At least one 20 s poll has passed; up to 29 leaves room for the time the idling itself
        // takes.
        assertTrue("$seconds", seconds in 20..29)
        // Returns the server clock to real time for the tests that follow.
        StandIn.setClock(null)
    }

    @Test
    fun removeOnARowsSheetTakesTheStopOutOfItsGroup() {
        favorites("Commute" to stops.take(2))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeScreen.waitUntil { rows(main).size == 2 }
        // Clicking the stop's name opens the row's action sheet; dialogWindow finds that dialog by
        // its layout name and an item's text.
        viewWithText(main.findViewById(R.id.dashboard_favorites_pager), stops[0].stopName)!!.performClick()
        // The label comes from resources, so the lookup works in either locale.
        val remove = main.getString(ResourceIds.remove)
        viewWithText(dialogWindow(main, "fragment_dialog_action", remove), remove)!!.performClick()

        ComposeScreen.waitUntil { rows(main).size == 1 }
        // The store must keep one group holding only the second stop.
        assertEquals(listOf(stops[1].stopId), FavoritesStore.getGroups().single().entries.map { it.stop.stopId })
    }

    @Test
    fun passingBusesOnARowsSheetOpensThePassByListOfThatStop() {
        // Taipei Main Station, where the data set's 307 and 0 South pass
        val stop = stops[1]
        favorites("Commute" to listOf(stop))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeScreen.waitUntil { rows(main).size == 1 }
        viewWithText(main.findViewById(R.id.dashboard_favorites_pager), stop.stopName)!!.performClick()
        val passBy = main.getString(ResourceIds.passByBuses)
        viewWithText(dialogWindow(main, "fragment_dialog_action", passBy), passBy)!!.performClick()

        // PassbyActivity is built from the intent the main screen started, and its title must be
        // the stop's name.
        val passby = Robolectric.buildActivity(PassbyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(stop.stopName, passby.title)
        // Pass-by rows have the form "route - ..."; the part before " - " is collected as a set,
        // so a route listed twice counts once.
        val routes = { composeTexts(passby).filter { " - " in it }.map { it.substringBefore(" - ") }.toSet() }
        ComposeScreen.waitUntil { routes().isNotEmpty() }
        // Exactly these two routes, no more and no fewer.
        assertEquals(setOf("307", "0南"), routes())
    }
}
