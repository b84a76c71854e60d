/*
 * Builds the pieces the web bridge answers with: single-entry JSON strings, https URLs on the
 * session host, and in-memory JSON web responses, with fixed failed and waiting replies built on
 * top of these.
 */
package com.quatador.mobile.platform.phoenix.core

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal abstract class WebBridgeResponses {

    companion object {

        fun toJson(key: String, value: String): String {
            // JSONObject handles quoting, so toJson("status", "waiting") gives
            // {"status":"waiting"}.
            return JSONObject().put(key, value).toString()
        }

        @JvmStatic
        fun createUrl(activity: BaseWebViewActivity, path: String): String {
            val hostName = AuthSession.getHostName(activity)
            val baseUrl = Uri.Builder()
                .scheme("https")
                .authority(hostName)
                .path(path)
            return baseUrl.toString()
        }

        @JvmStatic
        fun toWebResponse(jsonString: String): WebResourceResponse {
            // The body is encoded as UTF-8 bytes, which matches the declared encoding.
            return WebResourceResponse(
                "application/json",
                "UTF-8",
                ByteArrayInputStream(jsonString.toByteArray(StandardCharsets.UTF_8))
            )
        }

        fun failedResponse(key: String): WebResourceResponse {
            return toWebResponse(toJson(key, "failed"))
        }

        fun waitingResponse(key: String): WebResourceResponse {
            return toWebResponse(toJson(key, "waiting"))
        }
    }
}
