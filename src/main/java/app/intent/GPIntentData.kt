/*
 * Wraps an Intent with its source URL; equality and hashing use only the parsed IntentWrapper, so
 * instances differing only in sourceUrl compare equal.
 */
package app.intent

import android.content.Intent

class GPIntentData(
    private val intent: Intent,
    val sourceUrl: String
) : DeepLinkData() {
    val parsedIntent: IntentWrapper = IntentWrapper(intent)

    override fun equals(other: Any?): Boolean = other is GPIntentData && parsedIntent == other.parsedIntent

    override fun hashCode(): Int = parsedIntent.hashCode()

    override fun toString(): String {
        return "GPIntentData(intent=$intent, sourceUrl=$sourceUrl)"
    }
}
