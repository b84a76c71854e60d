/*
 * Reads values from one JSONObject snapshot; an absent key gives null or the given default. The
 * get methods without Remote in their names only forward.
 */
package app.config

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers keys from one snapshot of the config; a later fetch doesn't change it.
 */
class ConfigAccessor(private val values: JSONObject) {
    fun getRemoteJson(key: String): JSONObject? = values.optJSONObject(key)

    fun getRemoteJsonArray(key: String): JSONArray? = values.optJSONArray(key)

    /**
     * The has() check makes an absent key null, not the empty string that optString returns.
     */
    fun getRemoteString(key: String): String? = if (values.has(key)) values.optString(key) else null

    fun getRemoteBoolean(key: String, defaultValue: Boolean): Boolean =
        values.optBoolean(key, defaultValue)

    fun getJson(key: String): JSONObject? = getRemoteJson(key)

    fun getJsonArray(key: String): JSONArray? = getRemoteJsonArray(key)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = getRemoteBoolean(key, defaultValue)
}
