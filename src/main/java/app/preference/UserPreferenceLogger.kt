package app.preference

import android.content.Context
import app.activity.AppPreferences
import app.extensions.trackDashboardMode
import app.extensions.trackUserColor
import app.settings.SettingsHelper

/**
 * Sends the user's dashboard mode and app colour once per install; the flag in AppPreferences
 * keeps later starts from sending them again.
 */
class UserPreferenceLogger {

    fun log(context: Context) {
        if (AppPreferences.hasLogUserAppPreference) {
            return
        }
        val settings = SettingsHelper(context)
        trackDashboardMode {
            put("mode", if (settings.isSimpleMode) "simple" else "normal")
        }
        trackUserColor {
            put("color", String.format("#%06X", 0xFFFFFF and settings.appColorDarkValue))
        }
        AppPreferences.hasLogUserAppPreference = true
    }
}
