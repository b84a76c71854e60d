/*
 * Pushes each emitted station list into stationsLive; setting value requires the main thread, so
 * collection must run there.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import kotlinx.coroutines.flow.FlowCollector
import app.transit.BikeStation

class StationListCollector(
    private val viewModel: BikeViewModel
) : FlowCollector<List<BikeStation>> {
    override suspend fun emit(value: List<BikeStation>) {
        viewModel.stationsLive.value = value
    }
}
