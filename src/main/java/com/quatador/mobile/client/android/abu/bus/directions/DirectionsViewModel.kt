/*
 * Holds the state of a directions screen: the chosen origin and destination, and the result of a
 * directions request. Origin and destination live in two state flows, and every change is written
 * to its own PlaceStore so restorePlaces can read it back later. fetchNavigation logs the request,
 * then calls the repository on the IO dispatcher. It turns an API status or a failure into a
 * DirectionsError, or turns the returned routes into DirectionRoute models made of display steps
 * and map elements. The UI reads uiState, srcPlace and dstPlace, and clears a shown error with
 * clearError.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.content.Context
import android.location.Location
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.errors.ApiException
import com.google.maps.errors.InvalidRequestException
import com.google.maps.errors.MaxElementsExceededException
import com.google.maps.errors.NotFoundException
import com.google.maps.errors.OverDailyLimitException
import com.google.maps.errors.OverQueryLimitException
import com.google.maps.errors.RequestDeniedException
import com.google.maps.errors.ZeroResultsException
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import app.theme.ThemeAccessor
import app.location.LocationHelper
import java.io.IOException
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import app.directions2.DirectionEndpoint
import app.directions2.PlaceData
import app.directions2.PlaceStore
import res.R
import app.maproute.RouteItem
import api.log.ApiLogger
import app.context.ContextHolder
import routing.DirectionRepository
import app.place.PlaceSelection
import app.settings.AppSettings
import app.settings.TextFormatter
import app.transit.Route
import app.transit.Stop

/**
 * The four defaults let Factory build the model with no arguments. The two PlaceStore instances
 * stay separate, so the source and destination are saved and loaded independently.
 */
class DirectionsViewModel(
    private val repo: DirectionRepository = DirectionRepository(),
    private val apiLogger: ApiLogger = ApiLogger(ContextHolder.context),
    private val srcPlaceRepository: PlaceStore = PlaceStore(),
    private val dstPlaceRepository: PlaceStore = PlaceStore()
) : ViewModel() {
    companion object {
        private val TAG = DirectionsViewModel::class.java.simpleName
    }

    /**
     * Only the Empty variant counts as unset, so any Selected value, even one with blank text,
     * stops onLocationChanged from overwriting it.
     */
    private fun isPlaceUnset(placeData: PlaceSelection): Boolean =
        placeData is PlaceSelection.Empty

    /**
     * Kotlin runs this block in declaration order, before the state-flow properties declared
     * further down are initialized, so it must not touch them. It only binds each store to its
     * endpoint.
     */
    init {
        srcPlaceRepository.bindSource(DirectionEndpoint.DirectionSource)
        dstPlaceRepository.bindSource(DirectionEndpoint.DirectionDestination)
    }

    /**
     * Passes the last known device location and the place's own name to resolveText, and returns
     * whatever text that produces.
     */
    fun getPlaceLabel(placeData: PlaceData): String =
        placeData.resolveText(LocationHelper.lastLocation, placeData.placeName)

    /**
     * Only strings that contain the full suffix are changed, and then every occurrence of
     * replaceUnit is removed. For example, in the Chinese locale "紅30區間車" becomes "紅30區". In other
     * locales "Red 30 Shuttle" loses all its spaces and becomes "Red30Shuttle".
     */
    private fun trimShuttleSuffix(s: String): String {
        val (shuttleSuffix, replaceUnit) =
            if (AppSettings.isChineseLocale()) "區間車" to "間車" else "Shuttle" to " "
        return if (s.contains(shuttleSuffix)) s.replace(replaceUnit, "") else s
    }

    /**
     * This getter, the three flag getters and savePrefs pass straight through to the repository,
     * with no copy kept here.
     */
    fun getPrefInt(defaultValue: Int): Int = repo.getPrefInt(defaultValue)

    fun getFirstPrefFlag(defaultValue: Boolean): Boolean = repo.getFirstPrefFlag(defaultValue)

    fun getSecondPrefFlag(defaultValue: Boolean): Boolean = repo.getSecondPrefFlag(defaultValue)

    fun getThirdPrefFlag(defaultValue: Boolean): Boolean = repo.getThirdPrefFlag(defaultValue)

    fun savePrefs(firstFlag: Boolean, secondFlag: Boolean, thirdFlag: Boolean, prefInt: Int) {
        repo.savePrefs(firstFlag, secondFlag, thirdFlag, prefInt)
    }

    /**
     * A null location is ignored. A fix only fills an end that is still Empty, using a PlaceData
     * with blank name fields and a blank label. The first fix can therefore set both ends to the
     * current position, and later fixes leave chosen places alone. Each fill also saves to the
     * store through the setters.
     */
    fun onLocationChanged(location: Location?) {
        if (location == null) return
        val position = LatLng(location.latitude, location.longitude)
        val currentPosition = PlaceData("", "", "", position)
        if (isPlaceUnset(mutableSrcPlace.value)) {
            setSrcPlace(PlaceSelection.Selected(currentPosition, ""))
        }

        if (isPlaceUnset(mutableDstPlace.value)) {
            setDstPlace(PlaceSelection.Selected(currentPosition, ""))
        }
    }

    /**
     * The source comes only from its store. The label falls back to the address when the saved
     * name is empty, so a place with no name still shows text.
     */
    fun restorePlaces(stop: Stop?) {
        srcPlaceRepository.load()?.let { data ->
            mutableSrcPlace.value = PlaceSelection.Selected(
                data,
                data.placeName.ifEmpty { data.placeAddress }
            )
        }

        // A passed stop takes priority over the saved destination; the stored destination is used
        // only when stop is null.
        val restoredDestination =
            stop?.let {
                PlaceData.create(it.stopName, "", "", it.lat, it.lon)
            } ?: dstPlaceRepository.load()

        restoredDestination?.let { data ->
            mutableDstPlace.value = PlaceSelection.Selected(
                data,
                data.placeName.ifEmpty { data.placeAddress }
            )
            // Saving here makes a destination built from a stop the one that is persisted, so the
            // next restore finds it even without a stop.
            dstPlaceRepository.save(data)
        }
    }

    /**
     * One error shape per failure kind that fetchNavigation can tell apart. Every case shares the
     * default title and is not dismissible unless it overrides titleRes or isDismissible.
     */
    sealed class DirectionsError {
        abstract val messageRes: Int
        open val titleRes: Int = R.string.direction_error_title
        open val isDismissible = false
        private val detail: String = ""
        object NetworkError         : DirectionsError() { override val messageRes = R.string.direction_error_network }
        object InvalidRequestError  : DirectionsError() { override val messageRes = R.string.direction_error_invalid_request }
        object MaxElementsError     : DirectionsError() { override val messageRes = R.string.direction_error_max_elements }
        object NotFoundError        : DirectionsError() { override val messageRes = R.string.direction_error_not_found }
        /**
         * Both the daily-limit and the query-limit exceptions map to this case, and it is the only
         * one marked dismissible.
         */
        object OverLimitError       : DirectionsError() {
            override val messageRes = R.string.direction_error_over_limit
            override val isDismissible = true
        }
        object RequestDeniedError   : DirectionsError() { override val messageRes = R.string.direction_error_request_denied }
        /**
         * The only case with its own title, so an empty result reads differently from a failure.
         */
        object ZeroResultsError     : DirectionsError() {
            override val messageRes = R.string.direction_error_zero_results
            override val titleRes = R.string.direction_error_zero_results_title
        }
        /**
         * The catch-all case. It carries a message resource, which defaults to the generic text,
         * and free-form detail text taken from an exception message.
         */
        data class Other(
            @StringRes private val messageDescriptionRes: Int = R.string.direction_error_other,
            private val messageDetail: String = ""
        ) : DirectionsError() {
            override val messageRes: Int get() = messageDescriptionRes
        }
    }

    /**
     * One selectable route. The three private time fields are exposed only through timeRange, and
     * steps line up with the leg's steps in order.
     */
    data class DirectionRoute(
        private val startDateTime: String,
        private val endDateTime: String,
        private val duration: String,
        val mapElements: ImmutableList<RouteItem>,
        val startAddress: String,
        val endAddress: String,
        val steps: ImmutableList<RouteStep>,
        val copyrights: String,
        val fare: DirectionResponse.Routes.Fare?
    ) {
        /**
         * For example, "08:15", "09:02" and "47 mins" give "08:15 - 09:02 (47 mins)".
         */
        val timeRange: String get() = "$startDateTime - $endDateTime ($duration)"

        /**
         * A step either carries transit data (Transit) or only an instruction summary (NoTransit).
         * Both expose the same icon, colour, routes, items and duration to the list UI.
         */
        sealed class RouteStep {
            abstract val icon: Icon
            @get:ColorRes abstract val iconColorRes: Int
            abstract val routes: ImmutableList<Route>
            abstract val items: ImmutableList<String>
            abstract val duration: String

            /**
             * Used for driving, walking, bicycling and unknown modes. routes and items default to
             * empty lists, because no route lookup is done for these modes.
             */
            data class NoTransit(
                override val icon: Icon,
                @ColorRes override val iconColorRes: Int,
                override val routes: ImmutableList<Route> = persistentListOf(),
                override val items: ImmutableList<String> = persistentListOf(),
                private val htmlInstruction: String,
                override val duration: String,
                @ColorRes private val mapElementColorRes: Int,
                val summary: String,
                val detail: String
            ) : RouteStep()

            /**
             * items holds one label for each entry in routes, in the same order. stopCount is 0
             * when the API gives no stop count.
             */
            data class Transit(
                override val icon: Icon,
                @ColorRes override val iconColorRes: Int,
                override val routes: ImmutableList<Route>,
                override val items: ImmutableList<String>,
                private val htmlInstruction: String,
                override val duration: String,
                @ColorRes private val mapElementColorRes: Int,
                val transportation: String,
                val stopCount: Int,
                val departureStopName: String,
                val arrivalStopName: String
            ) : RouteStep()
        }

    }

    // Holds the current UI state for directions and loading indicator
    data class UiState(
        val route: ImmutableList<DirectionRoute>,
        val loading: Boolean,
        val error: DirectionsError?
    )

    /**
     * The repository call runs on this dispatcher, while state updates after it run on
     * viewModelScope's dispatcher.
     */
    private val dispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher()
    /**
     * Catches any exception thrown inside the launched coroutine, such as one from buildRoutes or
     * the logger. It ends loading and shows Other with the exception message, so the UI is not
     * left in a loading state by a crash.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        mutableUiState.value = mutableUiState.value.copy(
            loading = false,
            error = DirectionsError.Other(messageDetail = exception.message ?: "")
        )
    }
    /**
     * Starts with no routes, not loading and no error. The lambda in exceptionHandler reads this
     * property only when it runs, after construction.
     */
    private val mutableUiState = MutableStateFlow(
        UiState(
            route = persistentListOf(),
            loading = false,
            error = null
        )
    )
    val uiState = mutableUiState.asStateFlow()

    private val mutableSrcPlace = MutableStateFlow<PlaceSelection>(PlaceSelection.Empty)
    val srcPlace = mutableSrcPlace.asStateFlow()

    private val mutableDstPlace = MutableStateFlow<PlaceSelection>(PlaceSelection.Empty)
    val dstPlace = mutableDstPlace.asStateFlow()

    /**
     * Updates the flow first and then persists the place, so observers and the store hold the same
     * value.
     */
    fun setSrcPlace(placeData: PlaceSelection) {
        mutableSrcPlace.value = placeData
        srcPlaceRepository.save(placeData.placeData)
    }

    fun setDstPlace(placeData: PlaceSelection) {
        mutableDstPlace.value = placeData
        dstPlaceRepository.save(placeData.placeData)
    }

    /**
     * The current source is read before either setter runs, because setSrcPlace overwrites it.
     * Both setters save, so the two stores end up swapped as well.
     */
    fun swapPlaces() {
        val oldDst = mutableSrcPlace.value
        setSrcPlace(mutableDstPlace.value)
        setDstPlace(oldDst)
    }

    /**
     * Only the error is reset; routes and the loading flag are kept.
     */
    fun clearError() {
        mutableUiState.value = mutableUiState.value.copy(error = null)
    }

    /**
     * Ignores modelClass and always returns a DirectionsViewModel with the default collaborators,
     * so it is only correct when asked for that class.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses the default repositories
            return DirectionsViewModel() as T
        }
    }

    /**
     * Display texts for the two ends. buildMapElements uses them to label the start and end
     * points, while the request itself uses the origin and destination parameters.
     */
    private var origin: String = ""
    private var destination: String = ""

    fun fetchNavigation(
        origin: String,
        destination: String,
        key: String,
        androidCert: String,
        packageName: String,
        mode: TravelMode,
        transitMode: String,
        language: String,
        origDate: Long,
        transitRoutingPreference: TransitRoutingPreference?,
        srcPlaceText: String,
        dstPlaceText: String,
        context: Context,
    ) {
        // Set before the coroutine starts, so buildMapElements labels the points of this request
        // rather than an earlier one.
        this.origin = srcPlaceText
        this.destination = dstPlaceText

        viewModelScope.launch(exceptionHandler) {
            apiLogger.logRequest()
            // Loading is raised inside the IO context just before the fetch. The result is a
            // Result, so a thrown network error arrives in onFailure instead of escaping.
            val result = withContext(dispatcher) {
                mutableUiState.update { it.copy(loading = true) }
                repo.fetchDirections(
                    origin, destination, key, mode, transitMode,
                    language, origDate, transitRoutingPreference,
                    androidCert, packageName
                )
            }
            // On success, ApiException.from returns null for an OK status, and only then are
            // routes built. If routes is null in that case, uiState is left as it was. A non-OK
            // status is mapped to an error and logged. A failed Result becomes NetworkError for
            // IOException and Other otherwise.
            result.fold(
                onSuccess = { response ->
                    val apiException = ApiException.from(response.status, response.errorMessage)
                    var errorLog: String? = null
                    if (apiException == null) {
                        // Take optional routes
                        response.routes?.let { routes ->
                            mutableUiState.value = UiState(
                                buildRoutes(routes, repo, context),
                                loading = false,
                                error = null
                            )
                        }
                    } else {
                        // The cast to Throwable lets the IOException branch be checked alongside
                        // the API exception types. Any status not listed falls to Other with its
                        // default message.
                        val errorUI: DirectionsError = when (apiException as Throwable) {
                            is IOException ->
                                DirectionsError.NetworkError
                            is InvalidRequestException ->
                                DirectionsError.InvalidRequestError
                            is MaxElementsExceededException ->
                                DirectionsError.MaxElementsError
                            is NotFoundException ->
                                DirectionsError.NotFoundError
                            is OverDailyLimitException ->
                                DirectionsError.OverLimitError
                            is OverQueryLimitException ->
                                DirectionsError.OverLimitError
                            is RequestDeniedException ->
                                DirectionsError.RequestDeniedError
                            is ZeroResultsException ->
                                DirectionsError.ZeroResultsError
                            else -> DirectionsError.Other()
                        }
                        // copy keeps any earlier routes and replaces only the loading flag and the
                        // error.
                        mutableUiState.value = mutableUiState.value.copy(loading = false, error = errorUI)
                        // The status and message are joined with no separator. On success errorLog
                        // stays null when logResponse is called.
                        errorLog = response.status +  response.errorMessage
                    }
                    apiLogger.logResponse(errorLog)
                },
                onFailure = { error ->
                    mutableUiState.value = mutableUiState.value.copy(loading = false, error = if (error is IOException) DirectionsError.NetworkError else DirectionsError.Other(messageDetail = error.message ?: ""))
                }
            )
        }
    }

    /**
     * Routes without legs are dropped by mapNotNull, and only the first leg of each route is used.
     * A missing departure or arrival time is shown as the current time in HH:mm format.
     */
    private fun buildRoutes(
        routes: List<DirectionResponse.Routes>,
        repo: DirectionRepository,
        context: Context,
    ): ImmutableList<DirectionRoute> {
        return routes.mapNotNull { apiRoute ->
            val leg = apiRoute.legs?.get(0) ?: return@mapNotNull null
            DirectionRoute(
                startDateTime = leg.departureTime?.toString("HH:mm") ?: DateTime().toString("HH:mm"),
                endDateTime = leg.arrivalTime?.toString("HH:mm") ?: DateTime().toString("HH:mm"),
                duration = leg.duration?.toString() ?: "",
                mapElements = buildMapElements(leg, context),
                startAddress = leg.startAddress,
                endAddress = leg.endAddress,
                steps = leg.steps.orEmpty().map { step ->
                    when (step.travelMode) {
                        // Driving, walking and bicycling steps differ only in icon and map colour.
                        // Their summary embeds the step's Duration through string templating, not
                        // its humanReadable field.
                        TravelMode.DRIVING -> DirectionRoute.RouteStep.NoTransit(
                            icon = IoniconsIcons.ion_android_car,
                            iconColorRes = R.color.direction_step_icon,
                            htmlInstruction = step.htmlInstructions,
                            duration = step.duration?.toString() ?: "",
                            mapElementColorRes = R.color.direction_driving,
                            summary = "${step.htmlInstructions} (${step.duration})",
                            detail = ""
                        )

                        TravelMode.WALKING -> DirectionRoute.RouteStep.NoTransit(
                            icon = IoniconsIcons.ion_android_walk,
                            iconColorRes = R.color.direction_step_icon,
                            htmlInstruction = step.htmlInstructions,
                            duration = step.duration?.toString() ?: "",
                            mapElementColorRes = R.color.direction_walking,
                            summary = "${step.htmlInstructions} (${step.duration})",
                            detail = ""
                        )

                        TravelMode.BICYCLING -> DirectionRoute.RouteStep.NoTransit(
                            icon = IoniconsIcons.ion_android_bicycle,
                            iconColorRes = R.color.direction_step_icon,
                            htmlInstruction = step.htmlInstructions,
                            duration = step.duration?.toString() ?: "",
                            mapElementColorRes = R.color.direction_bicycling,
                            summary = "${step.htmlInstructions} (${step.duration})",
                            detail = ""
                        )

                        // Every transit field falls back to an empty string or 0 when the step has
                        // no transit details. The duration here comes from humanReadable, unlike
                        // the other modes.
                        TravelMode.TRANSIT -> {
                            val transitDetails = step.transitDetails
                            val transportation = transitDetails?.line?.lineName.orEmpty()
                            val stopCount = transitDetails?.numStops ?: 0
                            val departureStopName = transitDetails?.departureStop?.name.orEmpty()
                            val arrivalStopName = transitDetails?.arrivalStop?.name.orEmpty()
                            // Bus-like vehicles get the bus icon, underground types get the subway
                            // icon, and share taxis get the car icon. Every other type, including
                            // a null type, gets the train icon.
                            val icon = when (step.transitDetails?.line?.vehicle?.type) {
                                VehicleType.BUS -> IoniconsIcons.ion_android_bus
                                VehicleType.INTERCITY_BUS -> IoniconsIcons.ion_android_bus
                                VehicleType.RAIL -> IoniconsIcons.ion_android_train
                                VehicleType.COMMUTER_TRAIN -> IoniconsIcons.ion_android_train
                                VehicleType.HIGH_SPEED_TRAIN -> IoniconsIcons.ion_android_train
                                VehicleType.HEAVY_RAIL -> IoniconsIcons.ion_android_train
                                VehicleType.METRO_RAIL -> IoniconsIcons.ion_android_subway
                                VehicleType.SUBWAY -> IoniconsIcons.ion_android_subway
                                VehicleType.TRAM -> IoniconsIcons.ion_android_train
                                VehicleType.MONORAIL -> IoniconsIcons.ion_android_train
                                VehicleType.TROLLEYBUS -> IoniconsIcons.ion_android_bus
                                VehicleType.SHARE_TAXI -> IoniconsIcons.ion_android_car
                                else -> IoniconsIcons.ion_android_train
                            }
                            // Routes are looked up only when the step has a transit line
                            val routeName = transitDetails?.line?.let { trimShuttleSuffix(transportation) }
                            // The lookup uses the trimmed name, so "Red 30 Shuttle" is looked up
                            // as "Red30Shuttle". With no line, routes and items are both empty.
                            val routesForIndexLookup = routeName?.let { repo.getRoutesByName(it) } ?: emptyList()
                            // Each found route becomes a label like "[provider] name". Two routes
                            // with the same name from different providers give two labels that
                            // differ only by provider.
                            val indexs = routesForIndexLookup.map { routeForIndex ->
                                "[${TextFormatter.formatProvider(routeForIndex.provider)}] $routeName"
                            }
                            DirectionRoute.RouteStep.Transit(
                                icon = icon,
                                iconColorRes = R.color.direction_step_icon,
                                htmlInstruction = step.htmlInstructions,
                                duration = step.duration?.humanReadable ?: "",
                                mapElementColorRes = R.color.direction_transit,
                                routes = routesForIndexLookup.toImmutableList(),
                                items = indexs.toImmutableList(),
                                transportation = transportation,
                                stopCount = stopCount,
                                departureStopName = departureStopName,
                                arrivalStopName = arrivalStopName
                            )
                        }

                        // Unknown steps reuse the driving colour but get their own arrow icon.
                        TravelMode.UNKNOWN -> DirectionRoute.RouteStep.NoTransit(
                            icon = IoniconsIcons.ion_android_arrow_dropright_circle,
                            iconColorRes = R.color.direction_step_icon,
                            htmlInstruction = step.htmlInstructions,
                            duration = step.duration?.toString() ?: "",
                            mapElementColorRes = R.color.direction_driving,
                            summary = "${step.htmlInstructions} (${step.duration})",
                            detail = ""
                        )
                    }
                }.toImmutableList(),
                copyrights = apiRoute.copyrights,
                fare = apiRoute.fare
            )
        }.toImmutableList()
    }

    /**
     * Returns an empty list when leg is null. Otherwise the result is one Segment per step, in
     * step order, between a start Point and an end Point. For example, 3 steps give 5 items.
     */
    private fun buildMapElements(
        leg: DirectionResponse.Routes.Leg?,
        context: Context
    ): ImmutableList<RouteItem> {
        // Returns a colour resource id. UNKNOWN shares the driving colour, and only a null mode
        // gets the default colour.
        fun getStepColor(step: DirectionResponse.Routes.Leg.Step): Int {
            return when (step.travelMode) {
                TravelMode.BICYCLING -> R.color.direction_bicycling
                TravelMode.DRIVING -> R.color.direction_driving
                TravelMode.TRANSIT -> R.color.direction_transit
                TravelMode.WALKING -> R.color.direction_walking
                TravelMode.UNKNOWN -> R.color.direction_driving
                null -> R.color.direction_default
            }
        }

        // Transit steps use a formatted resource with the line name and the arrival stop, each
        // empty when missing. Every other mode, including null, shows "instructions (duration)".
        fun buildStepInstruction(step: DirectionResponse.Routes.Leg.Step): String {
            return when (step.travelMode) {
                TravelMode.DRIVING -> {
                    "${step.htmlInstructions} (${step.duration})"
                }
                TravelMode.WALKING -> {
                    "${step.htmlInstructions} (${step.duration})"
                }
                TravelMode.BICYCLING -> {
                    "${step.htmlInstructions} (${step.duration})"
                }
                TravelMode.TRANSIT -> {
                    context.getString(
                        R.string.direction_transit_instruction,
                        step.transitDetails?.line?.lineName.orEmpty(),
                        step.transitDetails?.arrivalStop?.name.orEmpty()
                    )
                }
                TravelMode.UNKNOWN -> {
                    "${step.htmlInstructions} (${step.duration})"
                }
                null -> {
                    "${step.htmlInstructions} (${step.duration})"
                }
            }
        }

        // Each segment's colour is resolved from a resource id to a colour int through the
        // context. The polyline is the step's encoded path, or null when the step has none.
        val polyline = leg?.steps?.map { step ->
            val stepElements = mutableListOf<RouteItem>(
                RouteItem.Segment(
                    instructions = buildStepInstruction(step),
                    polyline = step.polyline?.encodedPath,
                    color = context.getColor(getStepColor(step))
                )
            )
            // The step's end point is built but not added to the map elements
            step.endLocation?.let {
                RouteItem.Point(
                    resId = "",
                    lat = it.lat,
                    lon = it.lng,
                    style = 2
                )
            }
            stepElements
        }?.flatten()?.toMutableList() ?: mutableListOf()

        // The start point goes at index 0, ahead of every segment, and only if the first step has
        // a start location. Its label embeds the origin text set by fetchNavigation.
        leg?.steps?.firstOrNull()?.startLocation?.let {
            polyline.add(
                0,
                RouteItem.Point(
                    resId = context.getString(R.string.direction_start_point, origin),
                    lat = it.lat,
                    lon = it.lng,
                    style = 0
                )
            )
        }
        // The end point is appended after the last segment, labelled with the destination text,
        // and added only when the last step has an end location.
        leg?.steps?.lastOrNull()?.endLocation?.let {
            polyline.add(
                RouteItem.Point(
                    resId = context.getString(R.string.direction_end_point, destination),
                    lat = it.lat,
                    lon = it.lng,
                    style = 1
                )
            )
        }
        // Removes any null entries before the list is frozen for the UI.
        return polyline.filterNotNull().toImmutableList()
    }
}
