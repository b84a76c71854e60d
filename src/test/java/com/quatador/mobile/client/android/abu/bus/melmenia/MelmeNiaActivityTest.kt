/*
 * Opens MelmeNiaActivity the way the home screen's tile does. Against the bundled database, it
 * checks that the airport tabs list their routes, that tapping a route starts RouteActivityV2 with
 * that route, and that the last chosen tab is the one that opens.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import app.TestEnvironment
import app.activity.AppPreferences
import app.clickText
import app.composeTexts
import app.idleUntil
import app.startFromTile
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelmeNiaActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private fun startAirports(): MelmeNiaActivity {
        // startFromTile returns the intent the tile started. The class check makes any change in
        // what that tile opens fail here.
        val intent = startFromTile(1, 0)
        assertEquals(MelmeNiaActivity::class.java.name, intent.component?.className)
        // Built from the tile's own intent, so the activity sees the same extras the home screen
        // passes.
        return Robolectric.buildActivity(MelmeNiaActivity::class.java, intent).setup().get()
    }

    @Test
    fun theAirportTileListsEachAirportsRoutesAndARouteOpensTheRouteScreen() {
        val airports = startAirports()
        // The bundled database (Chinese) holds the data set's airports and their routes; the first tab shows Songshan's.
        idleUntil { composeTexts(airports).contains("棕9") }
        val texts = composeTexts(airports)
        // The names are checked as a set, and the list is printed on failure to show what was on
        // screen instead.
        assertTrue(texts.toString(), texts.containsAll(listOf("松山機場", "臺中航空站", "棕9", "松山機場－台北101")))

        clickText(airports, "棕9")
        // The tap is expected to start an activity at once, not after loading.
        val next = shadowOf(airports).nextStartedActivity
        assertEquals(RouteActivityV2::class.java.name, next.component?.className)
        // The route travels as a Parcelable extra under the key route. The bundled data gives this
        // route the routeKey 103.
        assertEquals(103, next.getParcelableExtra<Route>("route")?.routeKey)
    }

    @Test
    fun theTabChosenLastOpensFirst() {
        // Stored before the activity is built, so the saved index is what the screen reads when it
        // is created.
        AppPreferences.setMelmeNiaTabIndex(1)
        val airports = startAirports()
        idleUntil { composeTexts(airports).contains("臺中航空站－臺中市政府") }
        // A route of the first tab being absent shows that the second tab, not the first, was
        // opened.
        assertFalse(composeTexts(airports).contains("松山機場－台北101"))
    }
}
