/*
 * Intent handler chain link for data-link URIs: a match passes the notification extras to the
 * reminder scheduler, then opens the loyalty program with the intent's data URI; other intents go
 * to the next handler.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import loyalty.reminder.ReminderScheduler

internal class DataIntentHandler(next: IntentHandler) : IntentHandler(next) {
    public override fun handleIntent(intent: Intent, activity: MainActivity) {
        val handled = handleIfUriMatches(intent, activity, { uri -> DeepLinkParser.isDataUri(uri) })
        if (handled) {
            ReminderScheduler.scheduler.handleNotification(intent.getExtras())
            activity.openLoyaltyProgram(intent.getData())
        } else {
            handleNext(intent, activity)
        }
    }

}
