/*
 * Opens the route map for one stop and checks that it shows route 101's paths as tabs and selects
 * the stop's path. It also checks for a numbered marker at each stop of that path and a line
 * through them. The expected route and stops come from copies of the bus database, looked up by
 * route key 101 and path 1. MapRecorder provides the map handed to onMapReady and records the
 * calls made on it, so the test asserts on the recorded MarkerOptions and PolylineOptions.
 */
package com.quatador.mobile.client.android.abu.bus.routemap

import android.app.Activity
import app.MapRecorder
import app.StandIn
import app.TestEnvironment
import app.notifications.BusDatabase
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.R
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
        // route 101 (307), back towards Ximen: its third stop
        val stop = StandIn.stop(context, 101, 1, 2)
        // use closes each database copy after its query; !! fails the test if key 101 is absent.
        val route = BusDatabase.openBusDatabaseCopy(context).use { BusDatabase.findRouteByKey(it, 101)!! }
        val stops = BusDatabase.openBusDatabaseCopy(context).use { BusDatabase.findPathStops(it, 101, 1) }

        // as the stop's sheet starts it, from a screen
        RouteMapActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), stop)
        // The intent is read from the application's record of started activities, not from the
        // throwaway activity that requested it.
        val activity = Robolectric.buildActivity(RouteMapActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val recorder = MapRecorder()
        // onMapReady is called by hand with the recorder's map.
        activity.onMapReady(recorder.map)
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until both a marker and a
        // polyline have been added.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            if (recorder.args<MarkerOptions>("addMarker").isNotEmpty() && recorder.args<PolylineOptions>("addPolyline").isNotEmpty()) break
            Thread.sleep(100)
        }

        val tabs = activity.findViewById<TabLayout>(R.id.route_map_tabs)
        assertEquals(route.pathList.map { it.pathName }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(stop.pathName, tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        // the stops' markers (the buses' are titled by bus), numbered, each at its stop
        val stopMarkers = recorder.args<MarkerOptions>("addMarker").filter { it.title!!.contains("\n") }
        assertEquals(stops.map { stop.pathName + "\n" + it.stopName }, stopMarkers.map { it.title })
        assertEquals(stops.map { it.lat to it.lon }, stopMarkers.map { it.position.latitude to it.position.longitude })
        // the line of the path, through its stops
        val line = recorder.args<PolylineOptions>("addPolyline").last().points
        // One line point per stop, each compared with its stop to within 1e-5 degrees.
        assertEquals(stops.size, line.size)
        stops.zip(line).forEach { (s, p) -> assertEquals(s.lat, p.latitude, 1e-5); assertEquals(s.lon, p.longitude, 1e-5) }
    }
}
