package com.quatador.mobile.client.android.abu.bus.nearby

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.lifecycle.ViewModelProvider
import app.ComposeScreen
import app.TestEnvironment
import app.directions2.PlaceData
import app.idleUntil
import app.nearby.NearbyViewModel
import app.nearby.NearbyViewModel.NearbyState
import app.place.PlaceSelection
import app.res.ResourceIds
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stop sheet as the nearby screen opens it on a stop of the routes towards the chosen destination. */
@RunWith(RobolectricTestRunner::class)
class NearbyStopSheetTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    /** Robolectric draws no frames: this lays out the Compose roots of the screen and its dialogs as a drawn frame would. */
    private fun layOut(v: View) {
        (v as? RootForTest)?.measureAndLayoutForTest()
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { layOut(g.getChildAt(it)) } }
    }

    @Test
    fun aStopOfTheNearbyDirectionsOpensItsSheetWithItsActions() {
        TestEnvironment.locateDevice(app, 25.0455, 121.5170)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        val vm = ViewModelProvider(nearby)[NearbyViewModel::class.java]
        idleUntil { vm.stateLiveData.value is NearbyState.LocationsState }
        // the destination, as the place search hands it back: the data set's Taipei City Hall (route 307 from Taipei Main Station)
        vm.selectPlace(PlaceSelection.Selected(PlaceData("cityhall", "Taipei City Hall", "", LatLng(25.041, 121.5652)), "Taipei City Hall"))
        fun stops() = (vm.stateLiveData.value as? NearbyState.DirectionsState)?.payload?.flatten().orEmpty()
            .filterIsInstance<NearbyState.DirectionsState.DirectionsItem.StopItem>()
        idleUntil { stops().isNotEmpty() }
        val stop = stops().first().stop
        val row = stop.routeName + " - " + stop.pathName
        idleUntil { layOut(nearby.window.decorView); row in ComposeScreen.texts(nearby) }
        ComposeScreen.click(nearby, row)

        // the sheet: the stop's name and its actions (no Play services here: no get-off alarm, no route map)
        val actions = listOf(ResourceIds.busRoute, ResourceIds.addStops, ResourceIds.arrivalTimer, ResourceIds.arrivalReminder,
            ResourceIds.busInfo, ResourceIds.routePlanning).map(app::getString)
        idleUntil { layOut(nearby.window.decorView); ComposeScreen.texts(nearby).containsAll(actions) }
        val texts = ComposeScreen.texts(nearby)
        assertEquals(texts.toString(), actions, texts.filter { it in actions })
        assert(stop.stopName in texts)

        // an action starts its screen: the stop's route
        ComposeScreen.click(nearby, app.getString(ResourceIds.busRoute))
        assertEquals(RouteActivityV2::class.java.name, shadowOf(nearby).nextStartedActivity.component?.className)
    }
}
