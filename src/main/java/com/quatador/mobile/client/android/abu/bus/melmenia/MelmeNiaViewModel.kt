/*
 * Loads a default airport index and the airports with their routes once, when the view model is
 * created. It publishes both together as one AirportRoutes value through LiveData. A failed load
 * becomes a null index or an empty airport list instead of an error.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.extensions.launchSafely
import app.theme.ThemeAccessor
import app.transit.Route
import data.AirportRepository
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.withContext

/**
 * View model that loads the airports and their routes.
 */

class MelmeNiaViewModel(
    private val repository: AirportRepository = AirportRepository()
) : ViewModel() {

    /**
     * Pairs the optional default index with the airport list, so observers get both in a single
     * update.
     */
    data class AirportRoutes(
        val defaultIndex: Int? = null,
        val airports: ImmutableList<Airport>
    ) {
        data class Airport(
            val airportName: String,
            val routeKeys: ImmutableList<Route>
        )
    }

    private val mutableRoutes = MutableLiveData<AirportRoutes>()
    val routes: LiveData<AirportRoutes>
        get() = mutableRoutes

    init {
        viewModelScope.launchSafely {
            // A failed index lookup yields null, so only the index is lost and the airport load
            // still runs.
            val defaultIndex = try {
                repository.loadDefaultIndex()
            } catch (e: Exception) {
                null
            }
            // Only the airport load is moved to the IO dispatcher; the index load runs on the
            // launching scope's dispatcher.
            val airportsAndRoutes: List<Pair<String, List<Route>>> = withContext(ThemeAccessor.getIoDispatcher()) {
                try {
                    repository.loadAirports()
                } catch (e: Exception) {
                    emptyList()
                }
            }
            val airports: ImmutableList<AirportRoutes.Airport> = airportsAndRoutes.map { AirportRoutes.Airport(it.first, it.second.toImmutableList()) }.toImmutableList()
            // This can assign value directly, which requires the main thread, because withContext
            // returns the coroutine to viewModelScope's main dispatcher.
            mutableRoutes.value = AirportRoutes(defaultIndex, airports)
        }
    }
}
