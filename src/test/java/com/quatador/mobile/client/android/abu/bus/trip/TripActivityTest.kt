/*
 * Follows the travel tile from splash to the main screen to TripActivity. It waits until the data
 * set's trip lines are shown in the app's default language, with region tabs, the first region's
 * line and its cities. It then checks that the line's bus button opens RouteActivityV2 for route
 * key 103. Each hop builds the next activity from the intent the previous one started, so a change
 * in any start intent fails the test at that step.
 */
package com.quatador.mobile.client.android.abu.bus.trip

import app.ComposeScreen
import app.TestEnvironment
import app.viewWithText
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.ui.DashBoardTableLayout
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TripActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theTaiwanTravelTileListsTheDataSetsTripLinesAndALineOpensItsRoute() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Idling lets the main screen fill its icon wall before the tile is looked up by label.
        ShadowLooper.idleMainLooper()
        val wall = main.findViewById<DashBoardTableLayout>(R.id.dashboard_icon_wall)
        viewWithText(wall, main.getString(R.string.icon_wall_taiwan_travel))!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TripActivity::class.java.name, intent.component?.className)

        val trip = Robolectric.buildActivity(TripActivity::class.java, intent).setup().get()
        // dataset.json "trips" in the app's default language (zh): the regions as tabs, the first region's line
        // and its cities on the first page
        ComposeScreen.waitUntil { "臺北市區觀光線" in ComposeScreen.texts() }
        val texts = ComposeScreen.texts()
        // containsAll ignores order. The message lists all texts shown when the check fails.
        assertTrue(texts.toString(), texts.containsAll(listOf("北部地區", "中部地區", "臺北市區觀光線", "臺北市")))

        ComposeScreen.click(trip.getString(R.string.trip_line_bus))
        val routeIntent = shadowOf(trip).nextStartedActivity
        assertEquals(RouteActivityV2::class.java.name, routeIntent.component?.className)
        // The route arrives as a Parcelable extra named route, and its key must be the one the
        // trip line points to.
        assertEquals(103, routeIntent.getParcelableExtra<Route>("route")!!.routeKey)
    }

}
