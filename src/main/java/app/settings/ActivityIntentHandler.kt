/*
 * Intent handler chain link: an activity-link URI opens settings or login on the main activity,
 * and any other intent goes to the next handler.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

internal class ActivityIntentHandler(next: IntentHandler) : IntentHandler(next) {
    public override fun handleIntent(intent: Intent, activity: MainActivity) {
        val handled = handleIfUriMatches(intent, activity, { uri -> DeepLinkParser.isActivityUri(uri) })
        if (handled) {
            activity.openSettingsOrLogin()
        } else {
            handleNext(intent, activity)
        }
    }

}
