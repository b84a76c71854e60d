/*
 * Checks the bike view model without a screen. Given a fixed location, stations must be ordered by
 * distance from it. Selecting a station must set the current position to its index in that order,
 * and selecting -1 must clear it.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.location.Location
import app.TestEnvironment
import app.idleUntil
import app.settings.SettingsHelper
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BikeViewModelTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theOrderFollowsTheUsersLocationAndTheSelectionItsStation() {
        val app = RuntimeEnvironment.getApplication()
        val fengChia = Location("test").apply { latitude = 24.1795; longitude = 120.6452 }
        val viewModel = BikeViewModel(settingsHelper = SettingsHelper(app), currentLocation = fengChia)
        val data = mutableListOf<BikeViewModel.BikeData>()
        // observeForever records every emission, and the assertions read only the latest one.
        viewModel.bikeData.observeForever { data += it }
        viewModel.startListing()
        idleUntil { data.isNotEmpty() }
        // At this location the data set's three nearest stations are 2003, 2002 and 2001. No
        // selection is shown as -1.
        assertEquals(listOf(2003, 2002, 2001), data.last().sortedStations.take(3).map { it.stationId })
        assertEquals(-1, data.last().currentPosition)

        viewModel.selectStation(2001)
        ShadowLooper.idleMainLooper()
        // 2001 is third in the order, so its position is 2. Idling delivers the new value on the
        // main looper.
        assertEquals(2, data.last().currentPosition)
        viewModel.selectStation(-1)
        ShadowLooper.idleMainLooper()
        assertEquals(-1, data.last().currentPosition)

    }
}
