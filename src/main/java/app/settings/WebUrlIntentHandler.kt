/*
 * Final-style chain step: opens any intent URI that URLUtil accepts as a valid URL, otherwise
 * delegates to the next handler.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class WebUrlIntentHandler(nextHandler: IntentHandler?)
    : IntentHandler(nextHandler) {

    override fun handleIntent(intent: Intent, activity: MainActivity) {
        val uri: Uri? = intent.data
        if (uri != null && URLUtil.isValidUrl(uri.toString())) {
            activity.openUri(uri)
        } else {
            handleNext(intent, activity)
        }
    }
}
