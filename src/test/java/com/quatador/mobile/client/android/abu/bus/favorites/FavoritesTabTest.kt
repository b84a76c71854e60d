package com.quatador.mobile.client.android.abu.bus.favorites

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import app.ComposeScreen
import com.google.android.material.tabs.TabLayout
import app.TestEnvironment
import app.api2.RouteRetrofit
import app.favorites3.FavoritesStore
import app.settings.AppSettings
import app.transit.EstimationStatus
import app.transit.Stop
import arrival.EstimationFactory
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import estimation.EstimationChangePayload
import estimation.styledText
import estimation2.EstimationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

    private fun estimations(view: View): List<TextView> = when {
        view.id == R.id.estimation && view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { estimations(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts that the stand-in's estimates of [stops] make now. */
    private fun expected(stops: List<Stop>): List<String> {
        val route = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!
        return stops.map { stop ->
            val estimation = route.estimations[stop.stopId]
            EstimationChangePayload(stop, EstimationStatus.Loading, null)
                .withEstimation(EstimationFactory.status(estimation), estimation).styledText(app, AppSettings.isChineseLocale()).toString()
        }
    }

    @Test
    fun aGroupsTwoStopsShowTheirEstimatesOnTheMainScreensTab() {
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        val stops = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow().pathList.first { it.pathId == 0 }.stopList.take(2)
        FavoritesStore::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(FavoritesStore, app)
        FavoritesStore.clearAll()
        FavoritesStore.addStops(FavoritesStore.addGroup("Commute"), stops)
        FavoritesStore.save()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<View>(R.id.dashboard_favorites_pager)
        ComposeScreen.waitUntil { estimations(pager).size == 2 && estimations(pager).none { it.text.toString() == "Wait" } }
        // the rows change at each poll, the stand-in's minutes at each fetch: they agree by the next poll
        ComposeScreen.idleUntil(60) { estimations(pager).map { it.text.toString() } == expected(stops) }
        assertEquals(expected(stops), estimations(pager).map { it.text.toString() })
        assertEquals("Commute", main.findViewById<TabLayout>(R.id.dashboard_favorites_tabs).getTabAt(0)!!.text.toString())
    }
}
