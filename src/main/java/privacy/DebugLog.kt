/*
 * Forwards debug and error messages to Android Log only after init has turned logging on; until
 * then both calls drop their input.
 */
package privacy

import android.content.Context
import android.util.Log

object DebugLog {
    private var enabled = false

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (enabled) {
            Log.d(tag, message)
        }
    }

    @JvmStatic
    fun error(tag: String, message: String, throwable: Throwable) {
        if (enabled) {
            Log.e(tag, message, throwable)
        }
    }

    @JvmStatic
    fun init(context: Context) {
        // Logging is enabled only when application info exists and PrivacyUtils reports the app as
        // debuggable.
        enabled = context.applicationInfo != null && PrivacyUtils.isDebuggable(context)
    }
}
