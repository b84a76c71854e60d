/*
 * Exposes nearby transit state to a lifecycle-aware screen by merging a location-driven source and
 * an estimation updater into one LiveData stream. States from NearbyLocationUpdater flow into
 * stateLiveData, where a DirectionsState starts an estimation coroutine and any other state
 * cancels it. The estimator's output is written into that same stream. The displayed origin is
 * derived from three inputs: address results, a location-availability flag and explicit user
 * selections. onPause cancels the estimation job and onResume restarts it from the last
 * DirectionsState, so this view model only keeps estimates paused and resumed if it is added as an
 * observer of the screen's lifecycle.
 */
package app.nearby

import android.location.Location
import androidx.compose.runtime.Immutable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.directions2.PlaceData
import app.nearby2.NearbyRepository
import app.place.PlaceSelection
import app.place.placeDataFromLocation
import app.res.DrawableIds
import app.transit.Place2
import app.transit.Stop
import com.google.android.gms.maps.model.LatLng
import estimation.BusEstimation
import estimation.EstimationChangePayload
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * isChinese selects the "zh" or "en" language code for the location source and is also passed to
 * the estimator; noCache is negated before it reaches the location source.
 */
class NearbyViewModel(
    noCache: Boolean,
    isChinese: Boolean,
    private val estimationLimit: Int,
    private val noProviderText: String,
    estimationTextResolver: (payload: EstimationChangePayload, isFirstLine: Boolean) -> String,
    repository: NearbyRepository = NearbyRepository(),
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Holds the running estimation coroutine. beginEstimationUpdate replaces it and
     * cancelEstimationUpdate clears it, so at most one job is tracked at a time.
     */
    private var updateJob: Job? = null
    private val estimator =
        NearbyDirectionUpdater(estimationTextResolver, isChinese)
    private val locationSource = NearbyLocationUpdater(
        viewModelScope,
        !noCache,
        if (isChinese) {
            "zh"
        } else {
            "en"
        },
        repository
    )

    /**
     * Installed on the estimation launch so that an exception thrown by estimator.begin is
     * delivered here rather than to the default uncaught-exception handling.
     */
    private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        // Failures of the estimation job are ignored.
    }

    /**
     * Estimator output is written straight into the state without touching the job. Location
     * states, by contrast, also decide whether estimation runs.
     */
    val stateLiveData = MediatorLiveData<NearbyState>().apply {
        addSource(estimator.getEstimations()) { value = it }
        addSource(locationSource.stateLiveData) { newState ->
            // A missing location only replaces an empty state.
            val checkedState = when {
                // For example, if directions are showing and a NoLocationState arrives, it is
                // dropped: the directions stay visible and the estimation job keeps running.
                newState is NearbyState.NoLocationState && value != null -> null
                else -> newState
            }
            if (checkedState != null) {
                // A new DirectionsState restarts estimation from that state, because
                // beginEstimationUpdate cancels the previous job first.
                when (checkedState) {
                    is NearbyState.DirectionsState -> beginEstimationUpdate(checkedState)
                    else -> cancelEstimationUpdate()
                }
                value = checkedState
            }
        }
    }

    private val nearbyEstimates = locationSource.routeResultLiveData
    private val locationAvailable = MutableLiveData(true)
    fun getLocationAvailable(): LiveData<Boolean> = locationAvailable

    private val permissionRequest = MutableLiveData(true)
    fun getPermissionRequest(): LiveData<Boolean> = permissionRequest

    /**
     * Seeded with Empty so that displayPlace receives a first value as soon as it is observed. The
     * address and availability sources below depend on that value.
     */
    private val selectedPlace = MutableLiveData<PlaceSelection>(PlaceSelection.Empty)

    val displayPlace: LiveData<PlaceSelection?> = MediatorLiveData<PlaceSelection?>().apply {
        fun updateWith(address: NearbyRepository.AddressPayload?, isAvailable: Boolean?, current: PlaceSelection) {
            val nextValue = when {
                // A new value is chosen only when location is available and an address exists.
                // Otherwise nextValue is null and the shown place is left unchanged.
                isAvailable == true && address != null -> {
                    // When the provider is empty, an Empty selection stays as it is, and a
                    // Selected one keeps its place data but shows noProviderText as its label.
                    if (address.provider.isEmpty()) {
                        when (current) {
                            is PlaceSelection.Empty -> current
                            is PlaceSelection.Selected -> current.copy(trimmedLabel = noProviderText)
                        }
                    } else {
                        // When the provider is non-empty, the place is rebuilt from the address
                        // text and coordinates, with the first two PlaceData fields left blank.
                        PlaceSelection.Selected(
                            PlaceData(
                                "",
                                "",
                                address.address,
                                LatLng(
                                    address.location.latitude,
                                    address.location.longitude
                                )
                            ),
                            address.address
                        )
                    }
                }

                else -> null
            }
            if (nextValue != null) {
                value = nextValue
            }
        }
        addSource(nearbyEstimates) { address ->
            val currentValue = value ?: return@addSource
            updateWith(address, locationAvailable.value, currentValue)
        }
        addSource(locationAvailable) { isAvailable ->
            val address = nearbyEstimates.value
            val currentValue = value ?: return@addSource
            updateWith(address, isAvailable, currentValue)
        }
        // An explicit selection always overwrites the displayed place, whatever the availability
        // flag is.
        addSource(selectedPlace) { newPlace ->
            if (newPlace != null) {
                value = newPlace
            }
        }
    }

    private val selectedDestination = MutableLiveData<PlaceSelection?>(PlaceSelection.Empty)
    fun getSelectedDestination(): LiveData<PlaceSelection?> = selectedDestination

    /**
     * Null unless the location source's last user-location result was a Success.
     */
    val currentLocation: Location?
        get() = (locationSource.userLocationState as? NearbyLocationUpdater.UserLocation.Success)?.location

    fun dismissPermissionRequest() {
        permissionRequest.value = false
    }

    /**
     * While device location is in use, each new fix rebuilds the origin from the currently
     * displayed place. The fix is then forwarded, and a null fix is reported as an error.
     */
    fun onLocationChanged(location: Location?) {
        if (locationAvailable.value == true && location != null) {
            val currentPlace = displayPlace.value
            if (currentPlace != null) {
                selectedPlace.value = location.placeDataFromLocation(currentPlace)
            }
        }
        if (location == null) {
            locationSource.onLocationError(null)
        } else {
            locationSource.onLocationReceived(location)
        }
    }

    fun onLocationError(e: Exception) {
        locationSource.onUserLocationChanged(NearbyLocationUpdater.UserLocation.Failure(e))
    }

    private fun stopLocationUpdates() {
        locationSource.resetSrcPlace()
    }

    fun selectPlace(placeData: PlaceSelection) {
        // Returns early if the destination holds null. Its initial value is Empty, and it is set
        // only to non-null selections.
        val currentPlaceData = selectedDestination.value ?: return
        val nextPlaceData: PlaceSelection = when (placeData) {
            is PlaceSelection.Empty -> {
                stopLocationTracking()
                // Clearing the destination stops destination tracking and falls back to a place
                // built from the current location with a blank label, or to Empty if there is no
                // fix.
                currentLocation?.placeDataFromLocation(currentPlaceData, "") ?: placeData
            }

            is PlaceSelection.Selected -> {
                locationSource.updateDestination(
                    placeData.placeData.latitude,
                    placeData.placeData.longitude
                )
                placeData
            }
        }
        selectedDestination.value = nextPlaceData
    }


    /**
     * Order matters here. The selection is pushed first, so displayPlace shows it. Setting
     * availability to false then makes displayPlace's availability source produce null, which
     * leaves the selection in place. For Empty, setting availability back to true re-runs
     * updateWith with the last address, so a geocoded place can replace Empty.
     */
    fun onPlaceSelected(placeData: PlaceSelection) {
        this.selectedPlace.value = placeData
        locationAvailable.value = false
        when (placeData) {
            is PlaceSelection.Empty -> {
                locationAvailable.value = true
                stopLocationUpdates()
            }

            is PlaceSelection.Selected -> {
                locationSource.updateSrcLocation(
                    placeData.placeData.latitude,
                    placeData.placeData.longitude
                )
            }
        }
    }

    sealed class NearbyState {
        /**
         * showPermissionRequest carries whether the UI should prompt for location permission.
         */
        data class NoLocationState(val showPermissionRequest: Boolean) : NearbyState()

        @Immutable
        data class DirectionsState(
            val titles: ImmutableList<String>,
            val payload: ImmutableList<ImmutableList<DirectionsItem>>,
            val updateReason: BusEstimation.UpdateReason = BusEstimation.UpdateReason.NewEstimation
        ) : NearbyState() {
            /**
             * Rows inside one directions group: a HeaderItem titles a group, and a StopItem
             * carries a stop with its wait time, span and display text.
             */
            sealed class DirectionsItem {
                data class HeaderItem(val title: String) : DirectionsItem()

                @Immutable
                data class StopItem(
                    val waitMillis: Long,
                    val stop: Stop,
                    val span: Int,
                    val displayText: CharSequence?,
                    val backgroundRes: Int = DrawableIds.stopInfoBackground
                ) : DirectionsItem()
            }
        }

        data class LocationsState(val locations: ImmutableList<Place2>) : NearbyState()
    }

    private fun beginEstimationUpdate(initialState: NearbyState.DirectionsState?) {
        // A null state is ignored, so resuming while no directions are shown starts nothing.
        if (initialState == null) return
        // Cancelling first keeps only one estimation job alive.
        cancelEstimationUpdate()
        updateJob = viewModelScope.launch(exceptionHandler) {
            estimator.begin(initialState, estimationLimit)
        }
    }

    private fun cancelJob(job: Job?) {
        if (job == null) return
        // A finished or cancelled job is left as it is.
        if (job.isActive) {
            job.cancel()
        }
    }

    private fun pauseUpdates() {
        cancelEstimationUpdate()
    }

    private fun stopLocationTracking() {
        locationSource.resetDestination()
    }

    /**
     * Cancels the coroutine and also tells the estimator to stop, so both the job and the
     * estimator's own work end.
     */
    private fun cancelEstimationUpdate() {
        cancelJob(updateJob)
        updateJob = null
        estimator.cancel()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        pauseUpdates()
    }

    private fun resumeEstimation() {
        // Resumes from whatever DirectionsState was last shown. Any other state yields null, and
        // begin then does nothing.
        val directionsState = (stateLiveData.value as? NearbyState.DirectionsState)
        beginEstimationUpdate(directionsState)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        resumeEstimation()
    }

    /**
     * Builds the view model with the default NearbyRepository, since create passes no repository.
     */
    class NearbyViewModelFactory(
        private val noCache: Boolean,
        private val isChinese: Boolean,
        private val estimationLimit: Int,
        private val noProviderText: String,
        private val estimationTextResolver: (payload: EstimationChangePayload, isFirstLine: Boolean) -> String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NearbyViewModel(
                noCache,
                isChinese,
                estimationLimit,
                noProviderText,
                estimationTextResolver
            ) as T
        }

    }

}
