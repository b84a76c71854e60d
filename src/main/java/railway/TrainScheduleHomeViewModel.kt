/*
 * Backs the train schedule home screen. It loads railway regions without the high-speed line,
 * tracks the user's location to find the nearest station, and keeps the search history up to date
 * after each save or clear. selectedStation combines the destination the user picked with that
 * nearest station.
 */
package railway

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.extensions.launchSafely
import app.settings.AppSettings
import usecase.CapabilitySource
import usecase.ClearHistoryUsecase
import usecase.SaveSearchUsecase

class TrainScheduleHomeViewModel(
    private val repository: RailwayRepository = RailwayRepository(),
    private val saveTrainSearchUsecase: SaveSearchUsecase = SaveSearchUsecase(),
    private val getTrainSearchHistoryUsecase: CapabilitySource = CapabilitySource(),
    private val clearHistoryUsecase: ClearHistoryUsecase = ClearHistoryUsecase(),
) : ViewModel() {

    private val _searchHistory = MutableLiveData<List<RouteSearchParams>>()
    val searchHistory: LiveData<List<RouteSearchParams>> = _searchHistory

    /**
     * The liveData builder starts only when something observes it, directly or through
     * nearestStation. The region name to drop depends on the locale and is compared
     * case-sensitively. A failed fetch emits an empty list.
     */
    val railWayData = liveData {
        val highSpeedRailStr = if (AppSettings.isChineseLocale()) "高鐵" else "HSR"
        // 排除高鐵路線
        val data = repository.getRailwayData().getOrNull()?.regionList?.filter {
            !it.name.equals(highSpeedRailStr, ignoreCase = false)
        } ?: emptyList()
        emit(data)
    }

    private val currentLocation = MutableLiveData<Location>()

    private val nearestStation = MediatorLiveData<Station?>()

    /**
     * railWayData, currentLocation and nearestStation are declared above this block, so they are
     * already set when addSource runs here.
     */
    init {
        viewModelScope.launchSafely {
            listSearchHistory()
        }
        // Recomputes only when both a location and the region list are present; an empty region
        // list gives null.
        nearestStation.addSource(railWayData) { stations ->
            currentLocation.value?.let { userLocation ->
                nearestStation.value = findNearestStation(userLocation, stations)
            }
        }
        nearestStation.addSource(currentLocation) { userLocation ->
            railWayData.value?.let { stations ->
                nearestStation.value = findNearestStation(userLocation, stations)
            }
        }
    }

    private val _origin = MutableLiveData<Station?>()
    val origin: LiveData<Station?> = _origin
    private val destination = MutableLiveData<Station?>()
    // 使用者選擇的目的地優先，否則預設為最近的車站
    val selectedStation: LiveData<Station?> = MediatorLiveData<Station?>().apply {
        // A destination the user set, even null, always replaces the value, while the nearest
        // station only fills a null value. For example, after setDestination(A), later location
        // updates keep A; after setDestination(null), the next nearest-station change fills the
        // value.
        addSource(destination) { dest ->
            value = dest
        }
        addSource(nearestStation) { nearest ->
            if (value == null) {
                value = nearest
            }
        }
    }

    /**
     *  尋找最近的車站
     */
    private fun findNearestStation(userLocation: Location, allStation: List<Region>): Station? {
        val stations = mutableListOf<Station>()
        for (data in allStation) {
            stations.addAll(data.stations)
        }
        // Compares distances in metres with Location.distanceTo and returns null when there are no
        // stations.
        return stations.minByOrNull {
            val stationLocation = Location("")
            stationLocation.latitude = it.latitude
            stationLocation.longitude = it.longitude
            stationLocation.distanceTo(userLocation)
        }
    }

    private suspend fun listSearchHistory() {
        // Assigns value directly, so this must resume on the main thread.
        _searchHistory.value = getTrainSearchHistoryUsecase.execute()
    }

    fun cleanHistory() {
        viewModelScope.launchSafely {
            clearHistoryUsecase.execute()
            // Reloads only after the clear finishes, so the list shows the cleared history.
            listSearchHistory()
        }
    }

    fun updateLocation(location: Location) {
        currentLocation.value = location
    }

    fun searchTrain(origin: Station, destination: Station, option: TripDirection) {
        viewModelScope.launchSafely {
            saveTrainSearchUsecase.execute(origin, destination, option)
            listSearchHistory()
        }
    }

    fun setOrigin(station: Station?) {
        _origin.value = station
    }

    fun setDestination(station: Station?) {
        destination.value = station
    }
}
