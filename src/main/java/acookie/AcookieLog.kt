package acookie

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

object AcookieLog {
    /**
     * Stays false until init runs, and then logs only in a debuggable app.
     */
    private var enabled = false

    fun init(context: Context) {
        enabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun log(tag: String, message: String) {
        if (enabled) {
            Log.d(tag, message)
        }
    }
}
