/*
 * Intent handler chain link for deep-link URIs: a match is handed, with the activity and the
 * intent's data URI, to the podcast helper, and other intents go to the next handler.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import podcast.PodcastHelper

internal class DeepLinkIntentHandler(next: IntentHandler) : IntentHandler(next) {
    public override fun handleIntent(intent: Intent, activity: MainActivity) {
        val handled = handleIfUriMatches(intent, activity, { uri -> DeepLinkParser.isDeepLinkUri(uri) })
        if (handled) {
            PodcastHelper.handleDeepLink(activity, intent.getData())
        } else {
            handleNext(intent, activity)
        }
    }

}
