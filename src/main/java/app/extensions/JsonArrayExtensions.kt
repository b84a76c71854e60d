/*
 * Iterates and maps org.json arrays with per-element error isolation. Each index gets its own
 * try/catch. Any exception is logged under JSON_ERROR and that element is skipped, while the rest
 * are still processed. This covers a wrong element type and also an exception thrown by the
 * caller's action or transform.
 */
package app.extensions

import com.yahoo.mobile.client.share.logging.Log
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.forEachJsonObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length()) {
        try {
            action(getJSONObject(i))
        } catch (e: Exception) {
            Log.error(JSON_ERROR, Log.getStackTraceText(e))
        }
    }
}

/**
 * Returns only the non-null transform results. For example, with ["a","b"] and a transform that
 * maps "b" to null, the result is just the value for "a".
 */
fun <R : Any> JSONArray.mapStrings(transform: (String) -> R?): List<R> {
    val result = mutableListOf<R>()

    for (i in 0 until length()) {
        try {
            get(i) ?: continue

            val value = getString(i)
            val transformed = transform(value)

            if (transformed != null) {
                result.add(transformed)
            }
        } catch (e: Exception) {
            Log.error(JSON_ERROR, Log.getStackTraceText(e))
        }
    }

    return result
}

/**
 * Elements that getInt cannot convert throw inside the try, so they are logged and skipped rather
 * than aborting the loop.
 */
fun JSONArray.forEachInt(action: (Int) -> Unit) {
    for (i in 0 until length()) {
        try {
            action(getInt(i))
        } catch (e: Exception) {
            Log.error(JSON_ERROR, Log.getStackTraceText(e))
        }
    }
}

fun <R> JSONArray.mapJsonObjects(transform: (JSONObject) -> R): List<R> {
    val result = mutableListOf<R>()

    for (i in 0 until length()) {
        try {
            get(i) ?: continue

            val jsonObject = getJSONObject(i)
            val transformedValue = transform(jsonObject)

            result.add(transformedValue)
        } catch (e: Exception) {
            Log.error(JSON_ERROR, Log.getStackTraceText(e))
        }
    }

    return result
}

private const val JSON_ERROR = "JSONExtensions"
