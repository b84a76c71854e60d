/*
 * Intent handler chain link for intents whose type extra is announcement: a non-empty url extra
 * opens a notification page, otherwise a dialog is built from the extras. Other intents pass to
 * the next handler, and the companion checks work without an instance.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

internal class AnnouncementIntentHandler(next: IntentHandler) : IntentHandler(next) {
    companion object {
        fun hasUrl(intent: Intent): Boolean {
            if (!isAnnouncement(intent)) {
                return false
            }
            val extras: Bundle? = intent.getExtras()
            // Elvis binds tighter than >, so a missing url becomes -1 and yields false.
            return extras != null && extras.getString("url")?.length ?: -1 > 0
        }

        public fun isAnnouncement(intent: Intent): Boolean {
            return "announcement" == intent.getExtras()?.getString("type")
        }

    }

    public override fun handleIntent(intent: Intent, activity: MainActivity) {
        val extras: Bundle? = intent.getExtras()
        if (extras == null || !isAnnouncement(intent)) {
            handleNext(intent, activity)
            return
        }
        val url: String? = extras.getString("url")
        // Elvis binds tighter than ==, so an empty url string also shows the dialog.
        if (url == null || url?.length ?: -1 == 0) {
            activity.showNotificationDialog(extras)
        } else {
            activity.showNotificationPage(extras, url)
        }
    }


}
