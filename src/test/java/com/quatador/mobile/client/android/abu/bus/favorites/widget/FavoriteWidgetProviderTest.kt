/*
 * Drives FavoriteWidgetProvider the way AppWidgetManager does. widgetContent() creates a widget
 * instance through the shadow manager, which delivers its update, then idles the main looper until
 * the content text meets a condition or 20 s pass. setUp resets the account process, WorkManager,
 * the device favourites, the migration status and the preference singleton. It also fixes the
 * server clock so the test's own fetch and the widget's agree, and the @After hook releases it.
 * One test signs in and adds a group to the account before the widget is created; the other stays
 * signed out.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import app.StandIn
import app.TestEnvironment
import app.api.MigrationStatusApi
import app.api2.RouteRetrofit
import app.transit.EstimationStatus
import arrival.EstimationFactory
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import estimation.EstimationChangePayload
import estimation.styledText
import estimation2.EstimationRepository
import favoritesstore.FavoritesPreference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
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

/** The favourites home-screen widget as the widget host starts it: its update shows the first groups' estimates. */
@RunWith(RobolectricTestRunner::class)
class FavoriteWidgetProviderTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PhoenixAccountManagerTest.startProcess(app)
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // No group arguments are passed; the signed-in test adds its group on the account instead.
        TestEnvironment.favorites(app)
        MigrationStatusApi.reset()
        FavoritesPreference.instance.reset()
        // the stand-in's estimates follow its clock: a fixed one makes them the same at each fetch
        StandIn.setClock(StandIn.today(8))
    }

    @After
    fun systemClock() = StandIn.setClock(null)

    /** Adds the widget as the host does (its APPWIDGET_UPDATE broadcast) and waits until its content is [expected]. */
    private fun widgetContent(expected: String): String = widgetContent { it == expected }

    private fun widgetContent(done: (String) -> Boolean): String {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(FavoriteWidgetProvider::class.java, R.layout.widget_favorites)
        // getViewFor is called at every read so that the latest update to the widget is seen.
        fun content() = manager.getViewFor(id).findViewById<TextView>(R.id.widget_favorites_content).text.toString()
        val deadline = System.currentTimeMillis() + 20_000
        // Returns whatever the content is at the deadline, so a timeout shows up as a failed
        // comparison with the last text.
        while (!done(content()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return content()
    }

    @Test
    fun theWidgetsUpdateShowsAGroupsStopsWithTheirEstimates() {
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "widget rider")
        // Fetching the status after sign-in and resetting the preference singleton make the new
        // group go to the account.
        runBlocking { MigrationStatusApi.fetchStatus(app) }
        FavoritesPreference.instance.reset()
        val stops = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow().pathList.first { it.pathId == 0 }.stopList.take(2)
        // as the app adds a group: on the main thread, which the test keeps turning
        var added: Result<Any>? = null
        // The suspend call runs on MainScope and only advances while the loop below idles the main
        // looper; runCatching stores a failure so the loop still ends.
        MainScope().launch { added = runCatching { FavoritesPreference.instance.addItemsToNewGroup(stops, "Commute") } }
        val deadline = System.currentTimeMillis() + 20_000
        while (added == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Rethrows a failure; if nothing arrived within 20 s, !! throws.
        added!!.getOrThrow()

        val route = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!
        // Each expected line is route name, stop name and styled estimate joined by two spaces.
        // styledText gets false here, where the tab test passes isChineseLocale().
        val estimates = stops.map { stop ->
            val estimation = route.estimations[stop.stopId]
            "${stop.routeName}  ${stop.stopName}  " + EstimationChangePayload(stop, EstimationStatus.Loading, null)
                .withEstimation(EstimationFactory.status(estimation), estimation).styledText(app, false)
        }
        // Three lines: the group title and one line per stop. "Wait" must be gone so every
        // estimate has arrived.
        val lines = widgetContent { it.startsWith("Commute") && it.lines().size == 3 && "Wait" !in it }.lines()
        assertEquals("Commute", lines[0])
        assertEquals(estimates, lines.drop(1))
    }

    @Test
    fun signedOutTheWidgetShowsItsEmptyText() {
        val empty = app.getString(R.string.widget_favorites_empty)
        // Signed out and with no groups, the widget shows its empty-text string resource.
        assertEquals(empty, widgetContent(empty))
    }
}
