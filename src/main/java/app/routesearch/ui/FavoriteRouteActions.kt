/*
 * Turns taps on a favorite route into navigation away from the route search screen. Each public
 * method starts another activity from the held activity, and does nothing once that activity is
 * gone or clear() has been called.
 */
package app.routesearch.ui

import android.content.Intent
import app.api.ApiUrls
import app.transit.FavoriteRoute
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import java.lang.ref.WeakReference

class FavoriteRouteActions(activity: RouteSearchComposeActivity) {
    /**
     * Held weakly so this helper does not keep the activity alive; each launcher goes through
     * withActivity and drops the request when get() returns null.
     */
    private val activityRef = WeakReference(activity)

    // Runs the block only while the activity has not been collected.
    private fun withActivity(block: (RouteSearchComposeActivity) -> Unit) {
        val activity = activityRef.get() ?: return
        block(activity)
    }

    fun openRouteMap(favoriteRoute: FavoriteRoute) {
        withActivity { RouteMapActivity.Companion.start(it, favoriteRoute.route.routeKey) }
    }

    fun openRouteDetail(favoriteRoute: FavoriteRoute) {
        withActivity { RouteActivityV2.Companion.start(it, favoriteRoute.route) }
    }

    fun openFavoriteSort(sort: Int) {
        withActivity {
            val i = Intent(it, FavoriteRouteSortActivity::class.java)
            i.putExtras(FavoriteRouteSortActivity.Companion.createExtras(sort))
            it.startActivity(i)
        }
    }

    fun openTimeTable(favoriteRoute: FavoriteRoute) {
        // The timetable opens as a web page, using a URL built from the route key, in the browser
        // activity.
        withActivity { BrowserActivity.Companion.start(it, ApiUrls.getRouteInfoUrl(favoriteRoute.route.routeKey)) }
    }

    /**
     * After this, every open method is a no-op.
     */
    fun clear() {
        activityRef.clear()
    }
}
