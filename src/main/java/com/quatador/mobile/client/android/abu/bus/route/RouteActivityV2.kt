/*
 * Loads a route by key, shows a tab per path, and places a StopFragment for the selected path into
 * the container, fed with estimates polled every REFRESH_MILLIS. The key comes from the stop
 * extra, else from the route extra; with neither, the activity finishes. While the activity is
 * started, location updates go to whichever StopFragment is in the container. The report menu
 * fetches the current path's question and histograms, shows the histograms where enabled, and
 * offers the question's options; a successful rating reloads the histograms without asking again.
 * stop is shared state: it chooses the first tab and the stop selected in a path, and
 * onBackToNearByStop can replace it.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import app.activity2.BaseActivity
import app.alert.StopActionsHelper
import app.crash.CrashReporter
import app.location.LocationHelper
import app.remoteconfig.RemoteConfig
import app.res.ResourceIds
import app.routes.GetRouteUseCase
import app.settings.AppSettings
import app.transit.Path2
import app.transit.Route
import app.transit.Stop
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion.RouteReportQuestionData
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import stoplist.StopFragment
import usecase.FetchStopEstimationPeriodicallyUseCase
import viewmodel2.RouteReportViewModel
import viewmodel2.RouteReportViewModel.RatingResult

/**
 * One route: a tab per path, showing that path's stops with their estimates and the stop nearest
 * to the user. Opened with a stop, whose path is shown first with the stop selected, or a route.
 * Where remote config enables the report menu, the shown path can be rated (crowding), and its rating histograms
 * are shown where it enables them.
 */
class RouteActivityV2 : BaseActivity() {

    /**
     * Decides the initially selected tab and is handed only to the fragment of its own path.
     */
    private var stop: Stop? = null
    /**
     * Set once in onCreate and used for loading the route, loading reports and posting ratings.
     */
    private var routeKey = 0
    private val reportViewModel: RouteReportViewModel by viewModels()
    /**
     * Empty until the route loads; the tabs and the menu index into it with getOrNull.
     */
    private var paths: List<Path2> = emptyList()
    /**
     * Lazy, so the view is looked up only after setContentView has run.
     */
    private val tabs by lazy { findViewById<TabLayout>(R.id.route_tabs) }
    /**
     * Looked up on each access, because showPath replaces the fragment in the container.
     */
    private val stopFragment
        get() = supportFragmentManager.findFragmentById(R.id.route_stop_container) as? StopFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.route_activity)
        StopActionsHelper.showStopActions(this)
        stop = intent.getParcelableExtra(EXTRA_STOP)
        val route: Route? = intent.getParcelableExtra(EXTRA_ROUTE)
        // The stop's key wins over the route's. With neither extra, onCreate returns right after
        // finish().
        routeKey = stop?.routeKey ?: route?.routeKey ?: return finish()
        // A provisional title from the extra, replaced by the loaded route's name in showPaths.
        title = stop?.routeName ?: route?.routeName
        lifecycleScope.launch {
            // withStarted waits until the activity is at least started before adding tabs and
            // committing the fragment transaction.
            GetRouteUseCase()(routeKey, AppSettings.isChineseLocale())
                .onSuccess { withStarted { showPaths(it) } }
                .onFailure { Toast.makeText(this@RouteActivityV2, R.string.error_description, Toast.LENGTH_SHORT).show() }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection starts each time the activity reaches STARTED and is cancelled when
                // it falls below. A thrown error is logged and reported, which ends the flow until
                // the next start.
                LocationHelper.getLocationUpdates(false, "route", applicationContext)
                    .catch { throwable ->
                        Log.error(TAG, "startLocationUpdate caught", throwable)
                        CrashReporter.reportDelayed(throwable, 0L)
                    }
                    .mapNotNull { it.asLocation() }
                    .collect { stopFragment?.onLocationChanged(it) }
            }
        }
    }

    private fun showPaths(route: Route) {
        title = route.routeName
        paths = route.pathList
        // The index of the stop's path, or 0 when there is no stop or no path matches. For
        // example, with a null stop, every comparison against null fails, indexOfFirst gives -1,
        // and coerceAtLeast makes it 0.
        val selected = paths.indexOfFirst { it.pathId == stop?.pathId }.coerceAtLeast(0)
        // Tabs are added before the listener exists, so selecting the initial tab fires no
        // callback; showPath is called directly for it instead.
        paths.forEachIndexed { index, path -> tabs.addTab(tabs.newTab().setText(path.pathName), index == selected) }
        showPath(selected)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPath(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    // Each path gets a new fragment, whose estimates are polled while its view is shown.
    private fun showPath(position: Int) {
        // Positions outside paths, such as -1 when no tab is selected, are ignored.
        val path = paths.getOrNull(position) ?: return
        // The stop is passed only when it lies on this path, so other paths open with nothing
        // selected.
        val fragment = StopFragment.newInstance(stop?.takeIf { it.pathId == path.pathId })
        // fetchEstimations takes a list of stop lists, here one, and emits one result per list, so
        // it[0] is this path's estimates, polled every REFRESH_MILLIS.
        fragment.observeStops(
            FetchStopEstimationPeriodicallyUseCase()
                .fetchEstimations(listOf(path.stopList), REFRESH_MILLIS, null)
                .map { it[0] }
                .asLiveData()
        )
        // Replacing the fragment drops the previous path's fragment and its LiveData with it.
        supportFragmentManager.beginTransaction().replace(R.id.route_stop_container, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Checked each time the menu is built; without the flag, the report item never appears.
        if (RemoteConfig.isReportMenuEnabled) menu.add(Menu.NONE, R.id.menu_route_report, Menu.NONE, R.string.route_report)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_route_report) return super.onOptionsItemSelected(item)
        // Before the route loads, paths is empty and getOrNull returns null, so the item does
        // nothing.
        val path = paths.getOrNull(tabs.selectedTabPosition) ?: return true
        showReport(path, ask = true)
        return true
    }

    /** Fetches the question and the path's histograms; shows the histograms, and asks the question if [ask]. */
    private fun showReport(path: Path2, ask: Boolean) = lifecycleScope.launch {
        reportViewModel.getRouteReportContent(routeKey, path.pathId)
            .onSuccess { (questions, responses) ->
                val question = questions.questions!!.first()
                // Histograms are shown only when remote config enables them; the question can
                // still be asked without them.
                if (RemoteConfig.isReportHistogramEnabled) {
                    supportFragmentManager.beginTransaction().replace(R.id.route_report_container,
                        RouteReportFragment.newInstance(responses.ratingHistograms, question)).commit()
                }
                if (ask) askRating(path, question)
            }
            .onFailure { Toast.makeText(this@RouteActivityV2, R.string.error_description, Toast.LENGTH_SHORT).show() }
    }

    private fun askRating(path: Path2, question: RouteReportQuestionData) {
        // A null option list gives an empty dialog.
        val options = question.options.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(ResourceIds.histogramTitle)
            .setItems(options.map { it.title }.toTypedArray()) { _, which ->
                reportViewModel.postRating(RouteReportRating(question.questionId, routeKey, path.pathId, options[which].ratingValue)) { result ->
                    val message = when (result) {
                        RatingResult.SUCCESS -> R.string.route_report_thanks
                        RatingResult.NOT_THE_TIME -> R.string.route_report_not_the_time
                        RatingResult.OVER_5_TIME -> R.string.route_report_over_5_times
                        RatingResult.OTHER_ERROR -> R.string.error_description
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    // After a successful rating, the report is fetched again with ask = false, so
                    // only the histograms refresh and the dialog does not reopen.
                    if (result == RatingResult.SUCCESS) showReport(path, ask = false)
                }
            }
            .show()
    }

    /** The stop the user went back to becomes the screen's stop, selected when its path is shown again. */
    fun onBackToNearByStop() {
        // Keeps the current stop when there is no fragment or it has no nearby stop.
        stop = stopFragment?.getNearByStop() ?: stop
    }

    companion object {
        private const val TAG = "RouteActivityV2"
        private const val EXTRA_STOP = "stop"
        private const val EXTRA_ROUTE = "route"
        /**
         * Ten seconds between estimate polls of the shown path.
         */
        private const val REFRESH_MILLIS = 10000L

        fun start(context: Context, stop: Stop) {
            context.startActivity(Intent(context, RouteActivityV2::class.java).putExtra(EXTRA_STOP, stop))
        }

        fun start(context: Context, route: Route) {
            context.startActivity(Intent(context, RouteActivityV2::class.java).putExtra(EXTRA_ROUTE, route))
        }
    }
}
