/*
 * Chain-of-responsibility step for favorites deep links: when the base class's URI check accepts a
 * favorites-id URI, it opens the most specific target it can parse. Any other intent is passed
 * down the chain.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

internal class IdUriIntentHandler(nextHandler: IntentHandler?)
    : IntentHandler(nextHandler) {
    override fun handleIntent(intent: Intent, activity: MainActivity) {
        if (handleIfUriMatches(intent, activity) { uri -> DeepLinkParser.isFavoritesIdUri(uri) }) {
            val uri = intent.data
            val pageId = DeepLinkParser.getFavoritesPageId(uri)
            val tabIndex = DeepLinkParser.getFavoritesTabIndex(uri)
            // A page id wins over a tab index, and with neither the favorites screen opens at its
            // default.
            if (pageId != null) {
                activity.openFavoritesPage(pageId)
            } else if (tabIndex != null) {
                activity.openFavoritesTab(tabIndex)
            } else {
                activity.openFavorites()
            }
        } else {
            handleNext(intent, activity)
        }
    }
}
