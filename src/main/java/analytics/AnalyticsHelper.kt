/*
 * Static helpers that only delegate: resetState calls Flusher.flush2, and getDeviceId forwards the
 * context to TelemetryLogger.
 */
package analytics

import android.annotation.SuppressLint
import android.content.Context

object AnalyticsHelper {
    @JvmStatic
    fun resetState() {
        Flusher.flush2()
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getDeviceId(context: Context?): String {
        return TelemetryLogger.InternalTelemetryCompanion.getDeviceId(context);
    }
}
