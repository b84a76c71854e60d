/*
 * Typed read helpers return the supplied default instead of throwing, for example when a stored
 * preference has a different type than the one requested. Absent preference keys yield the default
 * through SharedPreferences itself.
 */
package privacy

import android.content.SharedPreferences
import org.json.JSONObject

fun SharedPreferences.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
    return try {
        getBoolean(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }
}

fun SharedPreferences.getIntOrDefault(key: String, defaultValue: Int): Int {
    return try {
        getInt(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }
}

fun SharedPreferences.getLongOrDefault(key: String, defaultValue: Long): Long {
    return try {
        getLong(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }
}

fun SharedPreferences.getStringOrDefault(key: String, defaultValue: String?): String? {
    return try {
        getString(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }
}

/**
 * JSONObject.getString has no default argument and throws when the key is absent, so here the
 * default comes only from the catch.
 */
fun JSONObject.getJsonStringOrDefault(key: String, defaultValue: String?): String? {
    return try {
        getString(key)
    } catch (e: Exception) {
        defaultValue
    }
}

fun SharedPreferences.getStringSetOrDefault(key: String, defaultValue: Set<String>?): Set<String>? {
    return try {
        getStringSet(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }
}
