/*
 * Sends two analytics events named "api_log" for a nearby-stop search, one when the call is made
 * and one when its response arrives, both through sendYi13nEventIfEnabled, so whether anything is
 * sent depends on that helper.
 */
package api.log

import analytics.LogExtraKey
import analytics.LogKey
import analytics.LogSource
import android.content.Context
import app.extensions.sendYi13nEventIfEnabled

class ApiLogger(context: Context) {
    private val apiSource = LogSource.APILog

    fun logRequest() {
        sendYi13nEventIfEnabled("api_log") {
            begin()
            setSource(apiSource)
            addExtras {
                put(LogKey.SOURCE, "api")
                put(LogKey.ACTION, "search_nearby_stop")
                put(LogKey.TYPE, "call")
                put(LogKey.PROVIDER, "weltevio")
            }
        }
    }

    /**
     * The response event carries the same four extras as the request event, plus slk passed to
     * putExtra as given, even when it is null.
     */
    fun logResponse(slk: String?) {
        sendYi13nEventIfEnabled("api_log") {
            begin()
            setSource(apiSource)
            addExtras {
                put(LogKey.SOURCE, "api")
                put(LogKey.ACTION, "search_nearby_stop")
                put(LogKey.TYPE, "response")
                put(LogKey.PROVIDER, "weltevio")
                putExtra(LogExtraKey.SLK, slk)
            }
        }
    }
}
