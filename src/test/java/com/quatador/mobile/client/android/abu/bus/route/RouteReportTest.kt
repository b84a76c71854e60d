/*
 * Checks route crowding ratings end to end against the server started for the class. Through the
 * route screen's report menu, a chosen option is posted, a thanks toast follows, and the server's
 * histogram comes back as the status text. Through RouteReportViewModel directly, an out-of-range
 * value and a sixth rating are refused with their own results. waitFor polls each asynchronous
 * answer while sleeping and draining the main looper.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.TestEnvironment
import app.remoteconfig.RemoteConfig
import app.transit.Route
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import viewmodel2.RouteReportViewModel
import viewmodel2.RouteReportViewModel.RatingResult

@RunWith(RobolectricTestRunner::class)
class RouteReportTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * Polls every 20 ms and drains the main looper after each sleep so posted callbacks run. It
     * fails after 30 seconds and prints the latest toast to show what the app reported.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what (toast: ${ShadowToast.getTextOfLatestToast()})", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aRatingFromTheRouteScreensReportMenuReachesTheStandInAndItsHistogramComesBack() {
        // the app's start fetches the remote config, whose features enable the report menu and the histograms
        waitFor("remote config") { RemoteConfig.isReportMenuEnabled && RemoteConfig.isReportHistogramEnabled }
        // Only the 103 is set; every other field is empty or zero.
        val route = Route("", "", 103, 0, "", "", "", 0)
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), RouteActivityV2::class.java).putExtra("route", route)
        val activity = Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().get()
        // The menu is clicked only after the route's paths have loaded as tabs.
        waitFor("the route's paths") { activity.findViewById<TabLayout>(R.id.route_tabs).tabCount > 0 }

        // Robolectric calls the options-item handler as a tap would.
        shadowOf(activity).clickMenuItem(R.id.menu_route_report)
        waitFor("the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // dataset.json "feedback": question 1 and its four options
        assertEquals(listOf("很空", "有座位", "站位", "擁擠"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        // Position 2 is the third option, whose text the histogram is expected to show as the most
        // voted.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)

        // The thanks toast is the sign that the rating was accepted.
        waitFor("the thanks") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.route_report_thanks) }
        // the stand-in's histogram of path 0 now counts that one rating, which is the most voted
        val status = { activity.findViewById<TextView>(R.id.statusText)?.text?.toString() }
        waitFor("the histogram") { status() == "站位" }
        assertEquals(activity.getString(R.string.histogramTitle), activity.findViewById<TextView>(R.id.titleText).text.toString())
    }

    @Test
    fun aRatingOutsideTheOptionsIsRefusedAndTheSixthOfADayIsRefusedWith429() {
        val viewModel = RouteReportViewModel()
        val results = mutableListOf<RatingResult>()
        // Posts one rating and blocks until its callback adds a result, so ratings go out strictly
        // one after another and results stay in order.
        fun rate(value: Int) {
            val before = results.size
            viewModel.postRating(RouteReportRating(1, 101, 0, value)) { results += it }
            waitFor("the answer") { results.size > before }
        }

        // 99 is not one of the options, and the expected answer is NOT_THE_TIME.
        rate(99)
        assertEquals(RatingResult.NOT_THE_TIME, results.last())
        repeat(5) { rate(1) }
        // drop(1) skips the refused first answer, leaving the five accepted ones.
        assertEquals(List(5) { RatingResult.SUCCESS }, results.drop(1))
        rate(1)
        // The sixth accepted-value rating of the sequence gets OVER_5_TIME.
        assertEquals(RatingResult.OVER_5_TIME, results.last())
    }
}
