/*
 * Opens the stop-time screen for one stop at a fixed clock and checks three things. The screen
 * must draw the same styled estimate text the app's own formatter builds from the server's
 * estimate, in large type, beside the route, path and stop names. The speaker option picked from
 * the app bar must be stored in SettingsHelper. The expected text comes from passing the server's
 * seconds and message through EstimationFactory and EstimationChangePayload, so the test follows
 * formatting changes instead of holding a fixed string.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ComposeTree
import app.StandIn
import app.TestEnvironment
import app.idleUntil
import app.res.IdIds
import app.settings.SettingsHelper
import app.transit.CrowdingLevel
import arrival.EstimationFactory
import estimation.Estimation
import estimation.EstimationChangePayload
import estimation.styledText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
// a phone's height, below the app bar
@Config(qualifiers = "h800dp")
class StopTimeCheckTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * Passes null to setClock after every test, so the clock fixed below does not carry into other
     * tests.
     */
    @After
    fun systemClock() = StandIn.setClock(null)

    @Test
    fun theTimerShowsTheStandInsEstimateOfItsStop() {
        val context = RuntimeEnvironment.getApplication()
        // route 101 (307), towards the City Hall: Shandao Temple
        val stop = StandIn.stop(context, 101, 0, 2)
        // 5 min 30 s before a bus comes to it
        StandIn.setClock(StandIn.today(8))
        // The clock is first set to 08:00 to read the seconds until the next bus, then moved to
        // 330 s (5 min 30 s) before it. For example, an estimate of 900 s at 08:00 puts the clock
        // at 08:00 plus 570 s.
        StandIn.setClock(StandIn.today(8).plusSeconds(StandIn.estimate(101, stop.stopId).first - 330L))
        // Read again at the moved clock, so seconds and message describe the time left from there.
        val (seconds, message) = StandIn.estimate(101, stop.stopId)
        val feed = Estimation(101, seconds, message, CrowdingLevel.Normal, emptyList(), stop.lat, stop.lon, "")
        val expected = EstimationChangePayload(stop, EstimationFactory.status(feed), feed).styledText(context, false).toString()

        val activity = Robolectric.buildActivity(StopTimeCheckActivity::class.java,
            StopTimeCheckActivity.createIntent(context, stop)).setup().visible().get()
        var texts = emptyList<String>()
        // Polls up to 300 times, 100 ms apart (about 30 s), idling the main looper each round,
        // because the estimate only arrives after the screen has fetched it.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            texts = ComposeTree.texts(activity.window.decorView)
            if (expected in texts) break
            Thread.sleep(100)
        }

        assertTrue("$texts lacks $expected", expected in texts)
        // in large type, on the screen
        assertTrue(ComposeTree.height(activity.window.decorView, expected) > 100)
        assertTrue(texts.toString(), "${stop.routeName} - ${stop.pathName}" in texts && stop.stopName in texts)

        // the app bar's speaker offers when the estimate is read aloud, and the choice is kept
        activity.findViewById<View>(IdIds.speakerIcon).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row at position 2 is clicked, with position and id both 2. The stored speech mode
        // must then be EVERY_30_SECONDS.
        options.performItemClick(options.adapter.getView(2, null, options), 2, 2)
        assertEquals(StopTimeCheckActivity.Options.EVERY_30_SECONDS, SettingsHelper(context).speechMode)
    }
}
