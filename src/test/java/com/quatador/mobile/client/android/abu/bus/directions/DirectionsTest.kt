/*
 * Drives the directions screens end to end. planTo() places the device and opens
 * DirectionsActivity the way a caller would. It waits until the view model holds both the location
 * and the destination, presses "search" and waits until planning ends in routes or an error. Tests
 * then read the returned DirectionsViewModel state together with the Compose texts. Two tests
 * install a MapRecorder so the markers and polylines handed to the map can be compared with the
 * route's map elements. The picker test goes through PlacePickerActivity's contract both to open
 * the screen and to read its result.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import app.ComposeScreen
import app.MapRecorder
import app.StandIn
import app.TestEnvironment
import app.location.LocationHelper
import app.maproute.RouteItem
import app.directions2.PickerPlace
import app.place.PlaceSelection
import app.settings.AppSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Route planning as the stop sheet opens it (to the stop, from the device's location), against the Directions stand-in. */
@RunWith(RobolectricTestRunner::class)
class DirectionsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * Shared by every helper and test of the instance for locating the device and serving map
     * views.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /** The device at Taipei Main Station; the stop sheet's "route planning" to the stop [routeKey]/[pathId]/[index]. */
    private fun planTo(routeKey: Int, pathId: Int, index: Int): DirectionsViewModel {
        TestEnvironment.locateDevice(app, 25.0455, 121.5170)
        // A bare Activity acts as the caller of DirectionsActivity.start; the intent it records is
        // then used to build the directions screen.
        val sheet = Robolectric.buildActivity(Activity::class.java).setup().get()
        DirectionsActivity.start(sheet, StandIn.stop(app, routeKey, pathId, index))
        val activity = Robolectric.buildActivity(DirectionsActivity::class.java, shadowOf(sheet).nextStartedActivity).setup().get()
        val vm = ViewModelProvider(activity)[DirectionsViewModel::class.java]
        // The location and the destination arrive asynchronously, so search is pressed only after
        // both. The exact latitude check keeps an earlier location from satisfying the wait.
        ComposeScreen.waitUntil { LocationHelper.lastLocation?.latitude == 25.0455 && vm.dstPlace.value is PlaceSelection.Selected }
        ComposeScreen.click("search")
        // Ends on either outcome, routes or an error, so the zero-results test uses the same
        // helper; loading must also be false so a half-finished state is not read.
        ComposeScreen.waitUntil { !vm.uiState.value.loading && (vm.uiState.value.route.isNotEmpty() || vm.uiState.value.error != null) }
        // Lets Compose settle on the final state so ComposeScreen.texts() sees the rendered route
        // list.
        ComposeScreen.idle()
        return vm
    }

    @Test
    fun toAStopTheDataSetsLineIsListedWithItsSteps() {
        // route 307 towards City Hall: board at Taipei Main Station (87 m from the device), five stops on
        val vm = planTo(101, 0, 6)
        // Stop names follow the app's locale, so the expected names are picked the same way.
        val zh = AppSettings.isChineseLocale()
        val main = if (zh) "臺北車站" else "Taipei Main Station"
        val hall = if (zh) "市政府" else "Taipei City Hall"
        // single() also asserts that exactly one route came back.
        val route = vm.uiState.value.route.single()
        val transit = route.steps.filterIsInstance<DirectionsViewModel.DirectionRoute.RouteStep.Transit>().single()
        // Line, stop count, boarding stop and alighting stop are compared as one list, so a
        // failure shows all four at once.
        assertEquals(listOf("307", "5", main, hall), listOf(transit.transportation, "${transit.stopCount}", transit.departureStopName, transit.arrivalStopName))
        val texts = ComposeScreen.texts()
        assertTrue(texts.toString(), texts.any { it.startsWith(if (zh) "步行到$main" else "Walk to $main") })
        // Only the two ends of this row text are fixed; what lies between them is not checked.
        assertTrue(texts.toString(), texts.any { it.startsWith("307, ") && it.endsWith("5 stops, from $main to $hall") })
        assertTrue(texts.toString(), "Fare $15" in texts)
        // the map's lines: a segment a step, between the start and the end points
        assertEquals(5, route.mapElements.size)
    }

    @Test
    fun whereNoLineRunsTheZeroResultsStatusIsShown() {
        // a stop in Taichung, from Taipei
        val vm = planTo(201, 0, 4)
        assertEquals(DirectionsViewModel.DirectionsError.ZeroResultsError, vm.uiState.value.error)
        assertTrue(ComposeScreen.texts().contains("No routes found"))
    }

    @Test
    fun aTappedRouteOpensTheMapWithItsLinesPointsAndSteps() {
        val recorder = MapRecorder().apply { serveMapViews(app) }
        val route = planTo(101, 0, 6).uiState.value.route.single()
        // The route's time range is the text of its row; clicking it starts DirectionsMapActivity,
        // whose intent is then read from the application's shadow.
        ComposeScreen.click(route.timeRange)
        val map = Robolectric.buildActivity(DirectionsMapActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // Markers reach the map asynchronously, so the wait is on the recorder rather than on the
        // activity.
        ComposeScreen.waitUntil { recorder.args<MarkerOptions>("addMarker").isNotEmpty() }
        val points = route.mapElements.filterIsInstance<RouteItem.Point>()
        val segments = route.mapElements.filterIsInstance<RouteItem.Segment>()
        // Each Point must become one marker, in the same order, compared as latitude/longitude
        // pairs.
        assertEquals(points.map { it.lat to it.lon }, recorder.args<MarkerOptions>("addMarker").map { it.position.latitude to it.position.longitude })
        // Segments without an encoded polyline draw nothing and are dropped by mapNotNull. Each
        // remaining string is decoded with PolyUtil so it can be compared point by point with what
        // addPolyline received.
        assertEquals(segments.mapNotNull { it.polyline }.map { PolyUtil.decode(it) }, recorder.args<PolylineOptions>("addPolyline").map { it.points })
        // The map screen's texts must be exactly the segments' instructions, in order.
        assertEquals(segments.map { it.instructions }, ComposeScreen.texts(map))
    }

    @Test
    fun thePickerListsThePlacesAtItsPointAndReturnsTheChosenOne() {
        val recorder = MapRecorder().apply { serveMapViews(app) }
        val main = if (AppSettings.isChineseLocale()) "臺北車站" else "Taipei Main Station"
        val contract = PlacePickerActivity.Contract()
        val input = PlacePickerActivity.Input(PickerPlace(main, LatLng(25.0455, 121.5170)), isEmpty = false)
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, contract.createIntent(app, input)).setup().get()
        // Waits until the picker lists the place, which also means its map has been given the
        // marker checked next.
        ComposeScreen.waitUntil { main in ComposeScreen.texts(picker) }
        assertTrue(recorder.args<MarkerOptions>("addMarker").any { it.title == main })
        ComposeScreen.click(picker, main)
        // The result is read through the same contract a caller uses; the cast fails the test if
        // anything but Selected was returned.
        val place = (contract.parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent) as PlacePickerActivity.Result.Selected).place
        assertEquals(main, place.name)
        // 0.002 degrees is about 220 m of latitude, so a place reported near the requested point,
        // not exactly on it, still passes.
        assertEquals(25.0455, place.latLng.latitude, 0.002)
        assertEquals(121.5170, place.latLng.longitude, 0.002)
    }
}
