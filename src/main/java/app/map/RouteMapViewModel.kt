/*
 * Loads one transit route and its line geometry in the background, then turns every path's stops
 * into map marker options, cached by path id. There are two caches: one with numbered icons and
 * one whose icons also show the stop name. Callers fetch first, call selectRoute once routeInfo
 * has a value, and report camera zoom through setZoom. Both calls lead to updateMarkers, which
 * publishes the selected path's markers and the selected stop's index through markerSelection.
 */
package app.map

import android.util.SparseArray
import androidx.annotation.ColorInt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.parser2.PolylineParser.PathPolyline
import app.res.ThemeStyleIds
import app.route.RouteRepository
import app.theme.ThemeAccessor
import app.transit.Path2
import app.transit.Route
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.ui.IconGenerator
import com.yahoo.mobile.client.share.logging.Log
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * selectedStopId decides which stops get selectedColor. The shared iconGenerator is changed for
 * each icon, so its color and text appearance are set again before every makeIcon call.
 */
class RouteMapViewModel(
    private val repository: RouteRepository,
    private val isDetailed: Boolean,
    private val selectedStopId: Int? = null,
    private val iconGenerator: IconGenerator,
    @param:ColorInt private val selectedColor: Int,
    @param:ColorInt private val defaultColor: Int,
) : ViewModel() {

    private val routeInfoData = MutableLiveData<Route?>()
    val routeInfo: LiveData<Route?> = routeInfoData

    private val selectedRouteData = MutableLiveData<Path2?>()
    val selectedRoute: LiveData<Path2?> = selectedRouteData

    private val stopsData = MutableLiveData<List<PathPolyline>?>()
    val stops: LiveData<List<PathPolyline>?> = stopsData

    private val markerSelectionData = MutableLiveData<RouteMapMarkerOptions>()
    val markerSelection: LiveData<RouteMapMarkerOptions> = markerSelectionData

    /**
     * Each cache is filled for all paths the first time its zoom level is used and is not rebuilt
     * afterwards, so switching paths only reads from it.
     */
    private val zoomedInMarkers = MarkerCache()
    private val zoomedOutMarkers = MarkerCache()
    /**
     * Attached to both fetch coroutines so that a failed fetch is logged and the matching LiveData
     * keeps its old value.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        ErrorLogHandler(CoroutineExceptionHandler.Key)
    /**
     * The selected stop's index in the selected path, taken on every marker update. It is null
     * while no stop of that path matches selectedStopId.
     */
    var lastSelectedIndex: Int? = null
        private set

    /**
     * Starts at 0 so that setZoom can recognise its first call.
     */
    private var zoom: Float = 0f

    var focusedStop: Int? = null

    // Above this zoom level the marker icons also show the stop name
    private val isZoomedIn get() = zoom > 15f

    /**
     * Does nothing until both the route and a selected path are set. It fills the cache for the
     * current zoom level, then reads the selected path's markers, and publishes nothing if that
     * path has none cached.
     */
    private fun updateMarkers() {
        val route = routeInfoData.value ?: return
        val selectedPath = selectedRouteData.value ?: return
        val selectedRouteId = selectedPath.pathId
        when (isZoomedIn) {
            true -> if (zoomedInMarkers.isEmpty()) {
                for (path in route.pathList) {
                    val markers: MutableList<MarkerOptions> = ArrayList()
                    for ((i, stop) in path.stopList.withIndex()) {
                        // A stop matching selectedStopId gets selectedColor in every path it
                        // appears in, not only in the selected path.
                        when (selectedStopId == stop.stopId) {
                            true -> {
                                iconGenerator.setColor(selectedColor)
                            }

                            else -> iconGenerator.setColor(defaultColor)
                        }
                        iconGenerator.setTextAppearance(ThemeStyleIds.iconTextAppearance)
                        // Labels count from 1: the third stop shows "3 Oak Ave" when zoomed in and
                        // just "3" when zoomed out.
                        val markerOption = MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("${i + 1} ${stop.stopName}")))
                            .title("${path.pathName}\n${stop.stopName}")
                            .position(LatLng(stop.lat, stop.lon))
                        markers.add(markerOption)
                        zoomedInMarkers.putMarkers(path.pathId, markers)
                    }
                }
            }

            false -> if (zoomedOutMarkers.isEmpty()) {
                for (path in route.pathList) {
                    val markers: MutableList<MarkerOptions> = ArrayList()
                    for ((i, stop) in path.stopList.withIndex()) {
                        when (selectedStopId == stop.stopId) {
                            true -> {
                                iconGenerator.setColor(selectedColor)
                            }

                            else -> iconGenerator.setColor(defaultColor)
                        }
                        iconGenerator.setTextAppearance(ThemeStyleIds.iconTextAppearance)
                        val markerOption = MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("${i + 1}")))
                            .title("${path.pathName}\n${stop.stopName}")
                            .position(LatLng(stop.lat, stop.lon))
                        markers.add(markerOption)
                        zoomedOutMarkers.putMarkers(path.pathId, markers)
                    }
                }
            }
        }
        // indexOfLast takes the later position of a repeated stop: for stop ids 5, 7, 5 and
        // selectedStopId 5 the result is 2. No match gives -1, which becomes null.
        val selectedIndex = selectedPath.stopList.indexOfLast { it.stopId == selectedStopId }.takeIf { it >= 0 }
        lastSelectedIndex = selectedIndex
        val options = when (isZoomedIn) {
            true -> zoomedInMarkers.getMarkers(selectedRouteId)
            false -> zoomedOutMarkers.getMarkers(selectedRouteId)
        } ?: return
        markerSelectionData.value = RouteMapMarkerOptions(options, selectedIndex)
    }

    /**
     * An unknown id, or a call made before routeInfo arrives, returns without changing the
     * selection or the markers.
     */
    fun selectRoute(routeId: Int) {
        selectedRouteData.value = routeInfoData.value
            ?.pathList
            ?.find { it.pathId == routeId }
            ?: return
        updateMarkers()
    }

    /**
     * The route and its polylines load in two independent coroutines on the IO dispatcher, and
     * either may finish first. Neither one calls updateMarkers, so the path must be selected after
     * routeInfo emits.
     */
    fun fetchRouteInfo(routeId: Int) {
        viewModelScope.launch(exceptionHandler) {
            val routeInfo: Route? = withContext(ThemeAccessor.getIoDispatcher()) {
                // getOrThrow turns a failed result into an exception, which the handler logs.
                repository.fetchRoute(routeId, isDetailed).getOrThrow()
            }
            routeInfoData.value = routeInfo
        }
        viewModelScope.launch(exceptionHandler) {
            val stops: List<PathPolyline>? = withContext(ThemeAccessor.getIoDispatcher()) {
                repository.fetchRouteLine(routeId).getOrThrow()
            }
            stopsData.value = stops
        }
    }

    fun setZoom(zoom: Float) {
        val oldZoom = this.zoom
        this.zoom = zoom
        // Rebuild markers on the first zoom and whenever the label threshold is crossed
        when {
            // The first call always builds markers; for example, going from 0 to 12 builds the
            // numbered set.
            oldZoom == 0f -> updateMarkers()
            // Going from 14.5 to 16 rebuilds with named icons, while going from 16 to 17 falls to
            // else and keeps the current markers.
            oldZoom > 15 && zoom <= 15 -> updateMarkers()
            oldZoom <= 15 && zoom > 15 -> updateMarkers()
            else -> {}
        }
    }

    private class ErrorLogHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * Only logs the exception; the failed coroutine ends without publishing anything.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.info(TAG, exception)
        }
    }

    /**
     * Keyed by path id in a SparseArray; a later put for the same id replaces the earlier list.
     */
    private class MarkerCache {
        private val markers = SparseArray<List<MarkerOptions>>()

        fun isEmpty(): Boolean = markers.size() == 0

        fun getMarkers(routeId: Int): List<MarkerOptions>? = markers[routeId]

        fun putMarkers(routeId: Int, markerList: List<MarkerOptions>) = markers.put(routeId, markerList)
    }

    companion object {
        private val TAG: String = RouteMapViewModel::class.java.simpleName
    }
}
