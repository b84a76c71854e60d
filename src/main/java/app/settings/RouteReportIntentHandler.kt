/*
 * Deep-link step that shows an account's favorites for route-report URIs and otherwise passes the
 * intent to the next handler.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class RouteReportIntentHandler(nextHandler: IntentHandler?)
    : IntentHandler(nextHandler) {

    override fun handleIntent(intent: Intent, activity: MainActivity) {
        if (handleIfUriMatches(intent, activity) { uri -> DeepLinkParser.isRouteReportUri(uri) }) {
            activity.showFavoritesForAccount()
        } else {
            handleNext(intent, activity)
        }
    }
}
