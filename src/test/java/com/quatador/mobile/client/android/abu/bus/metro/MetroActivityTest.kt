/*
 * Opens MetroActivity from a home-screen tile with a fixed last-known location. It checks that
 * each city's MetroView marks the station nearest to that location. The loader turning GONE is
 * taken as the sign that a map has finished loading, and it is waited for again after a tab
 * switch, since each city loads its own map.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import android.location.Location
import android.view.View
import android.view.ViewGroup
import app.TestEnvironment
import app.idleUntil
import app.location.LocationHelper
import app.startFromTile
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.weltevio.bustracker.widgets.MetroView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import res.R

@RunWith(RobolectricTestRunner::class)
class MetroActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theMetroTileShowsTheCitysMapWithTheStationNearestTheUserAndEachCityTabItsOwnMap() {
        // A user just north of Zhongshan station: of the data set's Taipei stations, Zhongshan is the nearest.
        LocationHelper.setLastLocation(Location("test").apply { latitude = 25.0540; longitude = 121.5210 })
        // The tile's intent is checked before use, so a tile that opens another screen fails here.
        val intent = startFromTile(0, 1)
        assertEquals(MetroActivity::class.java.name, intent.component?.className)
        val metro = Robolectric.buildActivity(MetroActivity::class.java, intent).setup().get()

        // The safe call keeps the poll going if the loader view is not in the layout at that
        // moment.
        idleUntil { metro.findViewById<View>(R.id.loader)?.visibility == View.GONE }
        val map = metro.findViewById<MetroView>(R.id.metro_view)
        // An alpha of 1 means the map is fully shown, not faded while it loads.
        assertEquals(1f, map.alpha)
        // These are Zhongshan's coordinates in the data set, a little south and west of the user's
        // 25.0540, 121.5210.
        assertEquals(LatLng(25.0527, 121.5204), map.getUserStationLatLng())

        // Taichung's map: of its stations, Jiushe (the north-eastern end of the line) is the nearest to the user.
        val cities = (metro.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as TabLayout
        // Tab index 3 is the Taichung tab. The tab bar is found by position, as the second child
        // of the content's root view, so a change to the layout breaks this lookup.
        cities.getTabAt(3)!!.select()
        idleUntil { metro.findViewById<View>(R.id.loader)?.visibility == View.GONE }
        // The user has not moved, so the marked station is the Taichung station nearest to a point
        // in Taipei.
        assertEquals(LatLng(24.1720, 120.7052), metro.findViewById<MetroView>(R.id.metro_view).getUserStationLatLng())
    }
}
