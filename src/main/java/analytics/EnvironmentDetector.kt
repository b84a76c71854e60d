/*
 * Classifies the running environment from the Context. It checks for a watch, then an instant app,
 * then TV, and falls back to APP. detectType() returns only WATCH, INSTANT_APP, TV or APP; the
 * other DeviceType values are never produced here.
 */
package analytics

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

internal class EnvironmentDetector(private val context: Context) {

    enum class DeviceType(private val value: String) {
        APP("app"),
        INSTANT_APP("instant_app"),
        WATCH("watch"),
        NOTIFICATION("notification"),
        TV("tv"),
        WIDGET("widget"),
        UNKNOWN("unknown");

        override fun toString(): String {
            return this.value
        }
    }

    fun detectType(): DeviceType {
        return when {
            // The order settles overlaps, so a watch running an instant app reports WATCH.
            isWatch() -> DeviceType.WATCH
            isInstantApp() -> DeviceType.INSTANT_APP
            isTvMode() -> DeviceType.TV
            else -> DeviceType.APP
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun isInstantApp(): Boolean {
        // Below API 26 this always reports false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.isInstantApp
        } else false

    }

    private fun isTvMode(): Boolean {
        // A missing UiModeManager counts as not TV.
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?

        return manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @SuppressLint("InlinedApi")
    private fun isWatch(): Boolean {
        // Compares only the type bits of uiMode.
        return context.resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_WATCH
    }

    companion object

}
