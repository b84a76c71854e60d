/*
 * Carries string-to-string maps through Intent extras and Bundles as serializable HashMaps. The
 * writers copy only entries whose key and value are non-null. The readers keep only entries whose
 * key and value are both Strings.
 */
package privacy

import android.content.Intent
import android.os.Bundle
import java.util.HashMap

fun Intent.getMapExtra(key: String): HashMap<String, String>? {
    val bundle = extras
    // Returns null only when the intent has no extras at all; an intent with extras but nothing
    // usable under the key gives an empty map.
    return if (bundle == null) null else bundle.getMapFromBundle(key)
}

private fun copyNonNullEntries(source: Map<out String?, String?>): HashMap<String, String> {
    val copyMap = HashMap<String, String>(source.size)
    for ((key, value) in source) {
        if (key == null || value == null) {
            continue
        }
        copyMap[key] = value
    }
    return copyMap
}

fun Bundle.getMapFromBundle(key: String): HashMap<String, String> {
    val map = HashMap<String, String>()
    val mapSerializable = getSerializable(key)
    // A missing key or a non-map value leaves the result empty, and entries of any other type are
    // skipped one by one.
    if (mapSerializable != null && mapSerializable is Map<*, *>) {
        for ((entryKey, value) in mapSerializable) {
            if (entryKey is String && value is String) {
                map[entryKey] = value
            }
        }
    }
    return map
}

fun isEnabled(): Boolean {
    return false
}

fun Intent.putMapExtra(key: String, map: Map<String, String>?) {
    // A null map writes nothing, so any value already stored under the key stays in place.
    if (map == null) {
        return
    }
    putExtra(key, copyNonNullEntries(map))
}

fun Bundle.putMapInBundle(key: String, map: Map<String, String>?) {
    if (map == null) {
        return
    }
    putSerializable(key, copyNonNullEntries(map))
}
