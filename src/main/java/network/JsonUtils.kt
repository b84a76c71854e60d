/*
 * Null-tolerant helpers for reading JSON strings and upgrading URL schemes.
 */
package network

import org.json.JSONObject

object JsonUtils {

    fun getStringOrNull(jsonObject: JSONObject?, key: String?): String? {
        // A null object, a missing key or a JSON null value all yield null instead of throwing.
        return if (jsonObject?.has(key) == true && !jsonObject.isNull(key)) {
            jsonObject.getString(key)
        } else {
            null
        }
    }

    fun forceHttps(url: String?): String? {
        return if (url?.isEmpty() == false) {
            // Replaces every occurrence, including any inside a query string, and null or empty
            // input is returned unchanged.
            url.replace("http://", "https://")
        } else {
            url
        }
    }
}
