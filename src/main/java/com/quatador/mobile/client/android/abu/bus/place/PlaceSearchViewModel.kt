/*
 * Keeps the state of a place search screen and turns each query into a list of places, an error
 * code and an action layout for the screen. A call to search marks the state as loading, cancels
 * any search still running and starts a coroutine that runs fetchResult on the dispatcher from
 * ThemeAccessor. When that coroutine finishes, its result replaces the whole state. A blank query
 * reads the local history. Other queries combine saved stops sorted by distance with remote
 * results. A separate event flow carries the delete-history request until clearEvent resets it.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.location.Location

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.POIData
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout

import app.theme.ThemeAccessor

import app.extensions.launchSafely

import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import app.place2.PlaceSearchError
import app.place2.PlaceSearchResultRepository

import app.transit.Stop

class PlaceSearchViewModel(private val repository: PlaceSearchResultRepository = PlaceSearchResultRepository()) :
    ViewModel() {
    private val dispatcher = ThemeAccessor.getIoDispatcher()
    private val remoteErrorLayout: SearchActionLayout.SearchActionData.PlainActionData =
        SearchActionLayout.SearchActionData.PlainActionData(
            R.string.place_search_zoomin
        )
    private val noHistoryLayout: SearchActionLayout.SearchActionData.PlainActionData =
        SearchActionLayout.SearchActionData.PlainActionData(
            R.string.place_search_no_result
        )
    /**
     * Shown with a listed history, so the screen can offer clearing it; the other layouts are
     * plain text only.
     */
    private val noResultLayout: SearchActionLayout.SearchActionData.ClickableActionData =
        SearchActionLayout.SearchActionData.ClickableActionData(
            R.string.place_search_no_result,
            R.string.place_search_clear_history,
            R.drawable.ic_cross_circle,
            0
        )

    enum class PlaceSearchAction {
        DeleteHistory
    }

    private val stateFlow = MutableStateFlow(PlaceSearchStatus.empty())
    val state = stateFlow.asStateFlow()

    /**
     * A StateFlow does not emit a value equal to its current one, so clearEvent must reset this to
     * null before a second DeleteHistory can reach collectors.
     */
    private val eventFlow = MutableStateFlow<PlaceSearchAction?>(null)
    val events = eventFlow.asStateFlow()

    /**
     * Holds only the newest search, so that a slower earlier search cannot overwrite the state
     * after a newer one has started.
     */
    private var searchJob: Job? = null

    /**
     * Sets the no-history state directly rather than running a blank search again.
     */
    fun resetHistory() {
        repository.clearLocalHistory()
        stateFlow.value = PlaceSearchStatus.empty().copy(
            errorCode = PlaceSearchError.PLACE_SEARCH_NO_HISTORY_RESULT,
            action = noHistoryLayout
        )
    }

    fun clearEvent() {
        eventFlow.value = null
    }

    fun deleteHistory() {
        eventFlow.value = PlaceSearchAction.DeleteHistory
    }

    fun deletePoi(poiData: POIData) {
        repository.addToHistory(poiData)
    }

    fun search(
        query: String,
        limit: Int = 20,
        location: LatLng
    ) {
        // The old items are kept while loading, and only the error is cleared.
        stateFlow.value = stateFlow.value.copy(loading = true, errorCode = null)
        searchJob?.cancel()
        searchJob = viewModelScope.launchSafely {
            stateFlow.value = withContext(dispatcher) {
                fetchResult(query, limit, location)
            }
        }
    }

    /**
     * Every path returns a status with loading set to false, so one finished search always ends
     * the loading state.
     */
    private suspend fun fetchResult(
        query: String,
        limit: Int,
        location: LatLng
    ): PlaceSearchStatus {
        val items = ArrayList<PlaceItem>()
        // This try covers only the history branch; a failure there is reported as a remote error
        // with an empty list.
        try {
            // A blank query lists the local search history instead of searching.
            if (query.isBlank()) {
                val localResult =
                    repository.searchLocalHistory(query.trim())
                items.addAll(localResult.map { PlaceItem.PoiItemBase.create(it) })
                if (items.isEmpty()) {
                    return PlaceSearchStatus(
                        items.toImmutableList(),
                        false,
                        PlaceSearchError.PLACE_SEARCH_NO_HISTORY_RESULT,
                        noHistoryLayout
                    )
                }
                return PlaceSearchStatus(
                    items.toImmutableList(),
                    false,
                    null,
                    noResultLayout
                )
            }
        } catch (e: Exception) {
            return PlaceSearchStatus(
                persistentListOf(),
                false,
                PlaceSearchError.PLACE_SEARCH_REMOTE_ERROR,
                remoteErrorLayout
            )
        }
        // The nearby and remote lookups fail independently: an exception in either becomes null,
        // so the other's results can still be shown.
        val nearbyResult = try {
            fetchNearbyPois(location, query)
        } catch (e: Exception) {
            null
        }
        val remoteResults = try {
            repository.searchRemoteGossipData(query, limit, location)
        } catch (e: Exception) {
            null
        }
        try {
            // An error is reported only when both sources failed; one failed source with an empty
            // other gives the no-result code below.
            if (nearbyResult == null && remoteResults == null) {
                return PlaceSearchStatus(
                    items.toImmutableList(),
                    false,
                    PlaceSearchError.PLACE_SEARCH_REMOTE_ERROR,
                    remoteErrorLayout
                )
            }
            // Saved stops come first, then remote places, each source keeping its own order.
            items.apply {
                nearbyResult?.let {
                    addAll(it.map { item -> PlaceItem.Stop(item) })
                }
                remoteResults?.let {
                    addAll(it.map { item ->
                        PlaceItem.PoiItemBase.create(
                            item
                        )
                    })
                }
            }
            // Reached when at least one source answered but neither returned any place.
            if (items.isEmpty()) {
                return PlaceSearchStatus(
                    items.toImmutableList(),
                    false,
                    PlaceSearchError.PLACE_SEARCH_NO_REMOTE_RESULT,
                    remoteErrorLayout
                )
            }
            // Success also uses remoteErrorLayout, as does every result of a non-blank query.
            return PlaceSearchStatus(
                items.toImmutableList(),
                false,
                null,
                remoteErrorLayout
            )
        } catch (e: Exception) {
            return PlaceSearchStatus(
                persistentListOf(),
                false,
                PlaceSearchError.PLACE_SEARCH_REMOTE_ERROR,
                remoteErrorLayout
            )
        }
    }

    // Saved places sorted by distance, one per stop name, at most six.
    private fun fetchNearbyPois(
        currentLocation: LatLng,
        query: String
    ): List<POIData> {
        val location = Location("")
        location.setLatitude(currentLocation.latitude)
        location.setLongitude(currentLocation.longitude)
        // Sorting happens before distinctBy, so for each stop name only the nearest stop is kept,
        // and the six taken are the nearest distinct names.
        return repository.searchSavedPlaces(query)
            .sortedWith { first, second -> compareByDistance(location, first, second) }.asSequence()
            .distinctBy { stop: Stop -> stop.stopName }
            .map { stop: Stop -> POIData.create(stop) }.take(6).toList()
    }

    /**
     * Compares two stops by their straight-line distance in metres from the current location,
     * truncated to whole metres.
     */
    private fun compareByDistance(
        currentLocation: Location,
        first: Stop,
        second: Stop
    ): Int {
        val firstLocation = Location("")
        firstLocation.setLatitude(first.lat)
        firstLocation.setLongitude(first.lon)
        val firstDistance =
            currentLocation.distanceTo(firstLocation).toInt()
        val secondLocation = Location("").apply {
            setLatitude(second.lat)
            setLongitude(second.lon)
        }
        // A negative result puts the first stop earlier. For example, 80.2 m and 120.7 m truncate
        // to 80 and 120, giving -40, so the first stop sorts ahead. Stops whose distances truncate
        // to the same metre compare as equal.
        return firstDistance - currentLocation.distanceTo(
            secondLocation
        ).toInt()
    }

    companion object
}
