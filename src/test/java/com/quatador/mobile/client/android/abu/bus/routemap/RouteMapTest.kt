package com.quatador.mobile.client.android.abu.bus.routemap

import app.MapRecorder
import app.TestEnvironment
import app.api2.RouteRetrofit
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RouteMapTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theRouteMapShowsTheRoutesStopsAndLineOfTheStopsPath() {
        val context = RuntimeEnvironment.getApplication()
        val route = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow()
        val path = route.pathList.first { it.pathId == 1 }
        val stop = path.stopList[2]

        RouteMapActivity.start(context, stop)
        val activity = Robolectric.buildActivity(RouteMapActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val recorder = MapRecorder()
        activity.onMapReady(recorder.map)
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (recorder.args<MarkerOptions>("addMarker").isNotEmpty() && recorder.args<PolylineOptions>("addPolyline").isNotEmpty()) break
            Thread.sleep(100)
        }

        val tabs = activity.findViewById<TabLayout>(R.id.route_map_tabs)
        assertEquals(route.pathList.map { it.pathName }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(path.pathName, tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val stopMarkers = recorder.args<MarkerOptions>("addMarker").filter { it.title!!.contains("\n") }
        assertEquals(path.stopList.map { path.pathName + "\n" + it.stopName }, stopMarkers.map { it.title })
        assertEquals(path.stopList.map { it.lat to it.lon }, stopMarkers.map { it.position.latitude to it.position.longitude })
        val line = runBlocking { RouteRetrofit.api.getBusLine(101) }.getOrThrow().first { it.path == path.pathId }
        assertEquals(line.coords, recorder.args<PolylineOptions>("addPolyline").last().points)
    }
}
