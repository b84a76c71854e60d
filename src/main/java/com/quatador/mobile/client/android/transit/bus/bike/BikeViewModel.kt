/*
 * Builds the bike-station screen state: startListing collects station lists into stationsLive, and
 * each list becomes a BikeData of stations sorted by distance from currentLocation plus the
 * selected station's position. bikeDataLive merges two sources, new station lists and new
 * selection ids, so either change republishes BikeData. A new selection only repositions within
 * the last published list, while a new location takes effect at the next list. Display settings
 * pass straight through to settingsHelper, whose listeners stay registered from init until
 * onCleared.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bikestations.usecases.ListBikeStationsUseCase
import app.theme.ThemeAccessor
import app.extensions.launchSafely
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import app.settings.SettingsHelper
import app.settings.SettingsHelper.BikeMapDisplayLayer
import app.settings.SettingsHelper.BikeStationDisplay
import app.transit.BikeStation

class BikeViewModel(
    private val stationsUseCase: ListBikeStationsUseCase = ListBikeStationsUseCase(),
    private val settingsHelper: SettingsHelper,
    private var currentLocation: Location
) : ViewModel() {
    /**
     * Id of the last selected station, -1 while none has been selected.
     */
    internal var selectedStationId: Int = -1
    private val bikeDataLive = MediatorLiveData<BikeData>()
    private val selectedStationIdLive = MutableLiveData<Int>()
    /**
     * Holds the list of all stations
     */
    internal val stationsLive = MutableLiveData<List<BikeStation>>()

    val stationDisplayFlow: StateFlow<BikeStationDisplay> = settingsHelper.bikeDisplayLayerState
    /**
     * Reflects the state written by setBikeDisplayType, which setMapDisplayLayer calls.
     */
    val mapLayerFlow: StateFlow<BikeMapDisplayLayer> = settingsHelper.bikeDisplayTypeState

    val bikeData: LiveData<BikeData>
        get() = bikeDataLive

    init {
        // Runs for each non-null list: distances and sorting run on the default dispatcher, then
        // the result is published back in the launching coroutine, since setting a LiveData value
        // is allowed only on the main thread.
        val updateBikeLiveCallable: (List<BikeStation>?) -> Unit = { list ->
            list?.let {
                viewModelScope.launchSafely {
                    val (distanceMap, sortedList) = withContext(ThemeAccessor.getDefaultDispatcher()) {
                        computeDistances(list)
                    }
                    // Reading the stored selection applies an id chosen before any list arrived,
                    // which SelectedStationObserver drops while no BikeData exists; an id absent
                    // from the new list gives position -1.
                    val selectedStationId = selectedStationIdLive.value
                    val position = selectedStationId?.let {
                        withContext(ThemeAccessor.getDefaultDispatcher()) {
                            sortedList.indexOfFirst { station ->
                                station.stationId == selectedStationId
                            }
                        }
                    } ?: -1

                    val value = BikeData(
                        sortedList,
                        distanceMap,
                        position,
                        selectedStationId ?: -1
                    )
                    bikeDataLive.value = value
                }
            }
        }

        // MediatorLiveData observes its sources only while it has active observers itself, and
        // then receives their latest values.
        bikeDataLive.addSource(stationsLive, FunctionObserver(updateBikeLiveCallable))

        val selectionCallable = SelectedStationObserver(bikeDataLive, this)
        bikeDataLive.addSource(selectedStationIdLive, FunctionObserver(selectionCallable::onSelectedStationChanged))
        // Paired with unregisterListeners in onCleared, so the listeners live exactly as long as
        // this ViewModel.
        settingsHelper.registerListeners()
    }

    fun startListing() {
        viewModelScope.launchSafely {
            stationsUseCase()
                .flowOn(ThemeAccessor.getIoDispatcher())
                .collect(StationListCollector(this@BikeViewModel))
        }
    }

    /** This will be called when the ViewModel is no longer used. */
    override fun onCleared() {
        super.onCleared()
        settingsHelper.unregisterListeners()
    }

    fun selectStation(id: Int) {
        selectedStationIdLive.value = id
    }

    fun setMapDisplayLayer(
        bikeMapDisplayLayer: BikeMapDisplayLayer
    ) {
        settingsHelper.setBikeDisplayType(bikeMapDisplayLayer)
    }

    fun setStationDisplay(bikeStationDisplay: BikeStationDisplay) {
        settingsHelper.setBikeDisplayLayer(bikeStationDisplay)
    }

    fun updateLocation(newLocation: Location) {
        // Copying keeps later changes to the caller's object from moving the user; the published
        // BikeData is not re-sorted until stationsLive delivers another list.
        currentLocation = Location(newLocation)
    }

    private fun computeDistances(list: List<BikeStation>): Pair<ImmutableMap<Int, Int>, ImmutableList<BikeStation>> {
        // A single read keeps every distance in this pass measured from one location, even if
        // updateLocation replaces it meanwhile.
        val userLocation = currentLocation
        val distanceMap: MutableMap<Int, Int> = LinkedHashMap()
        for (station in list) {
            val stationLocation = Location("")
            stationLocation.latitude = station.lat
            stationLocation.longitude = station.lon
            // distanceTo gives metres as a float and toInt truncates, so 152.8 becomes 152; a
            // repeated stationId keeps the last distance written.
            distanceMap[station.stationId] = stationLocation.distanceTo(userLocation).toInt()
        }
        // sortedWith is stable, so stations at equal distance keep their input order.
        val sortedList = list.sortedWith(DistanceComparator(distanceMap))
        return Pair(distanceMap.toImmutableMap(), sortedList.toImmutableList())
    }

    /**
     * currentPosition indexes sortedStations, -1 when none; distanceMap maps stationId to
     * metres from the user.
     */
    data class BikeData(
        val sortedStations: ImmutableList<BikeStation>,
        val distanceMap: ImmutableMap<Int, Int>,
        val currentPosition: Int,
        val selectedStationId: Int,
    )

    class BikeViewModelFactory(
        private val location: Location,
        private val settingsHelper: SettingsHelper
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and a BikeViewModel with the default use case is always built,
            // so callers must request BikeViewModel.
            return BikeViewModel(settingsHelper = settingsHelper, currentLocation = location) as T
        }
    }
}
