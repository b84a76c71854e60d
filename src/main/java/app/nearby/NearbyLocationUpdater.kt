/*
 * Holds a source point and a destination point and turns them into screen state: nearby stops
 * sorted by distance while no destination is set, or lists of directions per route once one is.
 * Both points start at a 10000.0 marker that means unset. Each setter changes a point in place and
 * calls refresh, which launches a coroutine and publishes to stateLiveData only if no later
 * refresh has started. Device fixes go through onUserLocationChanged. While both points are unset,
 * a fix becomes the source, its address goes to routeResultLiveData and nearby stops are
 * published. A failed fix publishes NoLocationState.
 */
package app.nearby

import android.location.Location
import androidx.collection.ArraySet
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.launchSafely
import app.location.LocationPermissionException
import app.nearby.NearbyViewModel.NearbyState
import app.nearby2.NearbyRepository
import app.transit.Place2
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope

class NearbyLocationUpdater(
    private val coroutineScope: CoroutineScope,
    private val useCache: Boolean,
    private val locale: String,
    private val repository: NearbyRepository
) {
    sealed class UserLocation {
        class Success(val location: Location) : UserLocation()
        class Failure(val exception: Exception?) : UserLocation()
    }

    /**
     * Last accepted device result. A new success replaces an earlier success only when it lies
     * more than 100 metres away, while a failure never overwrites it.
     */
    var userLocationState: UserLocation? = null
        private set

    /**
     * Both points are changed in place rather than replaced. A coordinate of 10000.0 lies outside
     * any real latitude or longitude, so it marks the point as unset.
     */
    private val srcLocation: Location
    private val dstLocation: Location

    private val state = MutableLiveData<NearbyViewModel.NearbyState>()
    private val routeResult = MutableLiveData<NearbyRepository.AddressPayload>()
    /**
     * Raised by every refresh call. Each launched coroutine keeps its own value to compare against
     * this one before writing the state.
     */
    private var refreshGeneration = 0

    val stateLiveData: LiveData<NearbyViewModel.NearbyState>
        get() = state
    val routeResultLiveData: LiveData<NearbyRepository.AddressPayload>
        get() = routeResult

    /**
     * Both points must start at the unset marker, or a fresh Location's zero coordinates would
     * count as a real position.
     */
    init {
        srcLocation = Location("src").apply { resetLocation(this) }
        dstLocation = Location("dst").apply { resetLocation(this) }
    }

    // 10000.0 on either coordinate marks an unset location
    private fun isLocationValid(location: Location) = location.longitude != 10000.0 && location.latitude != 10000.0

    /**
     * useCache picks the local or remote lookup. A failed remote call becomes an empty list
     * through getOrNull().orEmpty(), so the result is an empty LocationsState rather than an
     * error. The repository takes longitude before latitude.
     */
    private suspend fun fetchNearbyStops(latitude: Double, longitude: Double): NearbyState.LocationsState {
        val places = if (useCache) {
            repository.getNearbyFromLocal(longitude, latitude)
        } else {
            repository.getNearbyFromRemote(longitude, latitude, locale).getOrNull().orEmpty()
        }
        val sortedPlaces = Place2.sortByDistance(places, longitude, latitude)
        return NearbyViewModel.NearbyState.LocationsState(sortedPlaces.toImmutableList())
    }

    /**
     * Chooses the mode from the destination alone. With no destination it lists stops near the
     * source. With a destination it asks for directions from source to destination.
     */
    private fun refresh() {
        val generation = ++refreshGeneration
        coroutineScope.launchSafely {
            val newState: NearbyViewModel.NearbyState = when {
                // to show nearby stops
                !isLocationValid(dstLocation) -> {
                    fetchNearbyStops(srcLocation.latitude, srcLocation.longitude)
                }
                // to get route
                else -> {
                    // A failed request gives an empty list, which yields a DirectionsState with no
                    // titles and no lists.
                    val directions = repository.getDirection(
                        srcLocation.longitude, srcLocation.latitude,
                        dstLocation.longitude, dstLocation.latitude,
                        locale
                    ).getOrNull().orEmpty()

                    val nodes = ArrayList<ImmutableList<NearbyState.DirectionsState.DirectionsItem>>()
                    val titles = ArrayList<String>()
                    // Each route adds one title and one item list at the same index. For every
                    // leg, the list gets a header "from.name - route.name" and then one StopItem
                    // per option. For example, route "A" with leg "X" and two options gives ["X -
                    // A", stop, stop].
                    val routesToShow = directions.map { route ->
                        val node = ArrayList<NearbyState.DirectionsState.DirectionsItem>()
                        val indices = ArraySet<Int>()
                        route.directions.forEach { from ->
                            val title = "${from.name} - ${route.name}"
                            node.add(NearbyState.DirectionsState.DirectionsItem.HeaderItem(title))

                            from.options.forEach { option ->
                                indices.add(option.stop.routeKey)
                                node += NearbyState.DirectionsState.DirectionsItem.StopItem(0L, option.stop, option.span, null)
                            }
                        }

                        titles.add(route.name)
                        nodes.add(node.toImmutableList())
                        indices
                    }

                    NearbyState.DirectionsState(titles.toImmutableList(), nodes.toImmutableList())
                }
            }

            // Each refresh launches its own coroutine; when calls overlap only the most recently
            // started one sets the state.
            if (generation == refreshGeneration) {
                state.value = newState
            }
        }
    }

    private fun resetLocation(location: Location) {
        location.longitude = 10_000.0
        location.latitude = 10_000.0
    }

    /**
     * Setting a destination switches the next refresh to directions mode.
     */
    fun updateDestination(latitude: Double, longitude: Double) {
        dstLocation.apply {
            this.latitude = latitude
            this.longitude = longitude
        }

        refresh()
    }

    /**
     * Clearing the destination returns refresh to nearby-stops mode.
     */
    fun resetDestination() {
        resetLocation(dstLocation)
        refresh()
    }

    /**
     * Moves the source back to the last successful device fix and asks for its address. Without
     * such a fix, the source stays at the unset marker.
     */
    fun resetSrcPlace() {
        resetLocation(srcLocation)
        val location = (userLocationState as? UserLocation.Success)?.location
        location?.let {
            srcLocation.apply {
                latitude = it.latitude
                longitude = it.longitude
            }
            coroutineScope.launchSafely {
                routeResult.value = repository.getAddress(it)
            }
        }
        refresh()
    }

    fun updateSrcLocation(latitude: Double, longitude: Double) {
        srcLocation.apply {
            this.latitude = latitude
            this.longitude = longitude
        }
        refresh()
    }

    fun onUserLocationChanged(newLocation: UserLocation) {
        when(newLocation) {
            is UserLocation.Success -> {
                when (val state = userLocationState) {
                    is UserLocation.Success -> {
                        val matchAccuracy = 100
                        // distanceTo returns metres. A new fix 40 m away keeps the older object,
                        // while one 150 m away replaces it.
                        if (state.location.distanceTo(newLocation.location) > matchAccuracy)
                            userLocationState = newLocation
                    }
                    is UserLocation.Failure, null -> {
                        userLocationState = newLocation
                    }
                }
                // A fix is adopted only when neither point is set, so a source or destination the
                // user chose is never overwritten. Once adopted, the source is set, and later
                // fixes no longer reach this branch.
                val route = !isLocationValid(srcLocation) && !isLocationValid(dstLocation)
                if (route) {
                    srcLocation.apply {
                        latitude = newLocation.location.latitude
                        longitude = newLocation.location.longitude
                    }
                    // The address lookup and the nearby lookup run in separate coroutines and may
                    // finish in either order. The state written here does not raise
                    // refreshGeneration, so it is not compared against refresh calls.
                    coroutineScope.launchSafely {
                        routeResult.value = repository.getAddress(newLocation.location)
                    }
                    coroutineScope.launchSafely {
                        val places = if (useCache) {
                            repository.getNearbyFromLocal(
                                newLocation.location.longitude,
                                newLocation.location.latitude
                            )
                        } else {
                            repository.getNearbyFromRemote(
                                newLocation.location.longitude, newLocation.location.latitude,
                                locale
                            ).getOrNull().orEmpty()
                        }
                        val sortedPlaces = Place2.sortByDistance(places, newLocation.location.longitude, newLocation.location.latitude)
                        state.value = NearbyViewModel.NearbyState.LocationsState(sortedPlaces.toImmutableList())
                    }
                }
            }
            is UserLocation.Failure -> {
                // The permission request is offered only when the exception is a
                // LocationPermissionException. A null exception gives false.
                state.value = NearbyViewModel.NearbyState.NoLocationState(
                    showPermissionRequest = (newLocation.exception is LocationPermissionException)
                )
            }
        }
    }

    /**
     * Wraps a raw fix as a success so that it follows the same rules as onUserLocationChanged.
     */
    fun onLocationReceived(location: Location) {
        onUserLocationChanged(UserLocation.Success(location))
    }

    /**
     * Wraps the error, which may be null, as a failure, and the screen then shows NoLocationState.
     */
    fun onLocationError(exception: Exception?) {
        onUserLocationChanged(UserLocation.Failure(exception))
    }

    companion object
}
