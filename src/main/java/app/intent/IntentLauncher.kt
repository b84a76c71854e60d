/*
 * Starts all activities held by an IntentWrapper using the given context.
 */
package app.intent

import android.content.Context

fun IntentWrapper.startIntentData(context: Context) {
    context.startActivities(intents)
}
