/*
 * Loads places near a coordinate for the place picker and publishes them, with a loading flag,
 * through LiveData. fetchNearbyFromRemote sets loading to true and cancels the job of any earlier
 * call. It then runs the address fetcher on the IO dispatcher and turns each entry into a Places
 * Place. Last, it posts a NearbyResult and clears loading.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import app.extensions.launchSafely
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import api.log.ApiLogger
import app.place2.LocationAddressFetcher
import app.place2.NearbyPlace
import placedata.NearbyPlaceList
import app.theme.ThemeAccessor
import java.util.Locale

class PlacePickerViewModel(private val repository: LocationAddressFetcher = LocationAddressFetcher()) : ViewModel() {
    private var nearbyJob: Job? = null
    private val _loadingState = MutableLiveData(false)
    private val _nearbyResults = MutableLiveData<NearbyResult>()

    val loadingState: LiveData<Boolean> = _loadingState
    val nearbyResults: LiveData<NearbyResult> = _nearbyResults

    fun fetchNearbyFromRemote(currentLocation: LatLng, firstTimeOpen: Boolean, logger: ApiLogger) {
        _loadingState.value = true
        // Cancelling the earlier job stops an older, slower fetch from posting over the result of
        // this newer call.
        nearbyJob?.cancel()
        nearbyJob = viewModelScope.launchSafely {
            // Only the fetch moves to the IO dispatcher; the mapping and the LiveData writes below
            // run back in the coroutine's own context.
            val result = withContext(ThemeAccessor.getIoDispatcher()) {
                repository.fetchAddress(currentLocation, logger)
            }.map {
                // The id is built from the coordinates of the nearby place.
                val place = Place.builder()
                    .setDisplayName(it.name)
                    .setLocation(LatLng(it.lat, it.lon))
                    .setId(String.format(Locale.US, "%s%f,%f", "prefix_place_picker:", it.lat, it.lon))
                    .build()

                // The id above uses six decimals and, through Locale.US, a dot separator; for
                // example lat 25.0 and lon 121.5 give prefix_place_picker:25.000000,121.500000.
                NearbyPlace(place, "")
            }
            // The list is always wrapped as Result.success, and firstTimeOpen is passed through
            // unchanged with it.
            _nearbyResults.value = NearbyResult(Result.success(NearbyPlaceList(result)), firstTimeOpen)
            _loadingState.value = false
        }
    }

    /**
     * Pairs the nearby list result with the flag given to the fetch call that produced it.
     */
    data class NearbyResult(val places: Result<NearbyPlaceList>, val firTimeOpen: Boolean)
}
