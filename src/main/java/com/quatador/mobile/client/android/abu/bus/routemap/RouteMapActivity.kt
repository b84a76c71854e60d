/*
 * Shows one bus route on a Google map, opened either with a stop (whose route key, path and stop
 * id are used) or with a bare route key. onCreate asks the view model for the route, and when the
 * route arrives it builds one tab per path. The map arrives on its own through onMapReady, and
 * showPath acts only once both are present, so whichever comes last starts the drawing. showPath
 * tells the view model which path is chosen and restarts a periodic estimate fetch for that path's
 * stops. The view model's stops and marker data then drive drawLine and drawStops, and each
 * estimate batch redraws the bus markers.
 */
package com.quatador.mobile.client.android.abu.bus.routemap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.activity2.BaseActivity
import app.map.RouteMapMarkerOptions
import app.map.RouteMapViewModel
import app.map.RouteMapViewModelFactory
import app.res.ValueIds
import app.route.RouteRepository
import app.settings.AppSettings
import app.transit.Stop
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout
import com.google.maps.android.ui.IconGenerator
import com.quatador.mobile.client.android.abu.bus.R
import estimation.BusEstimation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import usecase.FetchStopEstimationPeriodicallyUseCase

/**
 * One route on the map: a tab per path; the shown path's stops (numbered markers, the stop it was
 * opened with selected), its line and the buses on it, refreshed with the estimates.
 */
class RouteMapActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Null when the activity was started with a route key instead; routeKey then falls back to the
     * int extra.
     */
    private val stop: Stop? by lazy { intent.getParcelableExtra(EXTRA_STOP) }
    /**
     * A stop's own route key wins over the extra; -1 (no stop and no extra) makes onCreate finish
     * at once.
     */
    private val routeKey by lazy { stop?.routeKey ?: intent.getIntExtra(EXTRA_ROUTE_KEY, -1) }
    /**
     * The factory gets the stop id, which is null when the screen is opened by route key, along
     * with the icon generator and the two colours that the view model needs.
     */
    private val viewModel: RouteMapViewModel by viewModels {
        RouteMapViewModelFactory(
            RouteRepository(), AppSettings.isChineseLocale(), stop?.stopId, IconGenerator(this),
            ContextCompat.getColor(this, ValueIds.colorArriving), ContextCompat.getColor(this, ValueIds.colorDefault)
        )
    }
    private val tabs by lazy { findViewById<TabLayout>(R.id.route_map_tabs) }
    private var map: GoogleMap? = null
    /**
     * Stop markers now on the map; empty until the first drawStops, which is how that method knows
     * to place the camera only once.
     */
    private val stopMarkers = ArrayList<Marker>()
    /**
     * Bus markers of the latest estimate batch, removed and refilled by every drawBuses.
     */
    private val busMarkers = ArrayList<Marker>()
    /**
     * The shown path's polyline, removed before a new one is added so lines of different paths
     * never stack.
     */
    private var line: Polyline? = null
    /**
     * The running estimate collection for the shown path; cancelled whenever a path is shown
     * again.
     */
    private var busJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.route_map_activity)
        // Without a route key there is nothing to load, so the activity closes before any map or
        // observer is set up.
        if (routeKey < 0) return finish()
        // After recreation the fragment manager still holds the map fragment, so a new one is
        // added only when none is found; commitNow makes it present before getMapAsync.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.route_map_container) as? SupportMapFragment
            ?: SupportMapFragment.newInstance().also {
                supportFragmentManager.beginTransaction().replace(R.id.route_map_container, it).commitNow()
            }
        mapFragment.getMapAsync(this)
        viewModel.routeInfo.observe(this) { route ->
            route ?: return@observe
            title = route.routeName
            tabs.removeAllTabs()
            // indexOfFirst gives -1 when no path matches or there is no stop, and coerceAtLeast
            // turns that into the first tab. Example: paths A and B with the stop on B gives index
            // 1.
            val selected = route.pathList.indexOfFirst { it.pathId == stop?.pathId }.coerceAtLeast(0)
            // Tabs are added in list order, so a tab's position is its index in pathList, which
            // showPath relies on.
            route.pathList.forEachIndexed { index, path -> tabs.addTab(tabs.newTab().setText(path.pathName), index == selected) }
            // Draws the chosen path if the map is already ready; otherwise onMapReady does it.
            showPath()
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Switching tabs switches the shown path; reselecting the same tab needs no redraw.
            override fun onTabSelected(tab: TabLayout.Tab) = showPath()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The path coordinates may load after showPath ran, so the line is redrawn whenever they
        // change.
        viewModel.stops.observe(this) { drawLine() }
        viewModel.markerSelection.observe(this, ::drawStops)
        // The route request is sent only after every observer is attached.
        viewModel.fetchRouteInfo(routeKey)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // The zoom after each camera move is handed to the view model.
        googleMap.setOnCameraIdleListener { viewModel.setZoom(googleMap.cameraPosition.zoom) }
        showPath()
    }

    /** The markers need the map (its icons), so a path is shown once both the map and the route are there. */
    private fun showPath() {
        map ?: return
        // The selected tab position indexes the path list; -1 (no tab selected) gives null through
        // getOrNull.
        val path = viewModel.routeInfo.value?.pathList?.getOrNull(tabs.selectedTabPosition) ?: return
        viewModel.selectRoute(path.pathId)
        drawLine()
        busJob?.cancel()
        busJob = lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED and restarts when it
            // returns, so no estimates are fetched in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The use case takes a list of stop lists; one list is passed, so element 0 of
                // each emission holds this path's estimates.
                FetchStopEstimationPeriodicallyUseCase()
                    .fetchEstimations(listOf(path.stopList), REFRESH_MILLIS, null)
                    .collect { drawBuses(it[0]) }
            }
        }
    }

    private fun drawStops(selection: RouteMapMarkerOptions) {
        val map = map ?: return
        // Checked before clearing: only the first drawing moves the camera, so later redraws keep
        // wherever the user has panned or zoomed.
        val first = stopMarkers.isEmpty()
        stopMarkers.forEach(Marker::remove)
        stopMarkers.clear()
        // addMarker can return null; mapNotNullTo keeps only the markers that were added.
        selection.markerOptions.mapNotNullTo(stopMarkers, map::addMarker)
        if (!first) return
        // An index outside the marker list counts as no located stop.
        val located = selection.locateMarkerIndex?.let(selection.markerOptions::getOrNull)
        if (located != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(located.position, LOCATE_ZOOM))
        } else if (selection.markerOptions.isNotEmpty()) {
            // With no located stop the camera fits every stop position with 36 px padding; an
            // empty list leaves the camera where it is.
            val bounds = LatLngBounds.Builder()
            selection.markerOptions.forEach { bounds.include(it.position) }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING))
        }
    }

    private fun drawLine() {
        val map = map ?: return
        // The line needs both the selected path id and the loaded coordinates; whichever arrives
        // last, through showPath or the stops observer, draws it.
        val pathId = viewModel.selectedRoute.value?.pathId ?: return
        val coords = viewModel.stops.value?.find { it.path == pathId }?.coords ?: return
        line?.remove()
        line = map.addPolyline(
            PolylineOptions().addAll(coords).width(LINE_WIDTH).color(ContextCompat.getColor(this, ValueIds.colorArriving))
        )
    }

    /** A bus is shown at the stop that it comes to next. */
    private fun drawBuses(estimations: List<BusEstimation>) {
        val map = map ?: return
        busMarkers.forEach(Marker::remove)
        busMarkers.clear()
        // A stop whose estimate has no data is skipped, and each bus heading to a stop gets an
        // azure marker at that stop's coordinates, titled with its bus id.
        for (estimation in estimations) {
            val data = estimation.estimate.data ?: continue
            for (bus in data.buses) {
                map.addMarker(
                    MarkerOptions().position(LatLng(estimation.stop.lat, estimation.stop.lon)).title(bus.busId)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )?.let(busMarkers::add)
            }
        }
    }

    companion object {
        private const val EXTRA_STOP = "stop"
        private const val EXTRA_ROUTE_KEY = "route_key"
        /**
         * Estimates are fetched again every 10 s.
         */
        private const val REFRESH_MILLIS = 10000L
        private const val LOCATE_ZOOM = 15f
        private const val BOUNDS_PADDING = 36
        private const val LINE_WIDTH = 8f

        /** Opens the stop's route with its path shown and the stop selected. */
        fun start(context: Context, stop: Stop) {
            context.startActivity(Intent(context, RouteMapActivity::class.java).putExtra(EXTRA_STOP, stop))
        }

        /**
         * With no stop, the first path is shown and no stop is selected.
         */
        fun start(context: Context, routeKey: Int) {
            context.startActivity(Intent(context, RouteMapActivity::class.java).putExtra(EXTRA_ROUTE_KEY, routeKey))
        }
    }
}
