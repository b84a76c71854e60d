/*
 * Reports the outcome of a fused location request as an "api_log" analytics event. The event is
 * tagged with the caller's name and the exception message, if there is one.
 */
package app.location

import android.content.Context
import analytics.LogExtraKey
import analytics.LogKey
import analytics.LogSource
import app.extensions.sendYi13nEventIfEnabled

internal class ApiLogReporter(
        private val name: String,
        context: Context
) {
    private val apiLogType : LogSource = LogSource.APILog

    fun logException(exception: Exception?) {
        sendYi13nEventIfEnabled("api_log") {
            setPageName()
            setContentType(apiLogType)
            extras {
                set(LogKey.SOURCE, "sdk_api")
                set(LogKey.ACTION, "fused_getlastlocation")
                set(LogKey.TYPE, "response")
                setString(LogExtraKey.SEC, name)
                // Null when the request succeeded or the exception carries no message.
                setString(LogExtraKey.SLK, ErrorMessages.exceptionMessage(exception))
                set(LogKey.PROVIDER, "google")
            }
        }
    }

    companion object
}
