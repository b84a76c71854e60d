/*
 * Reads and writes one endpoint's PlaceData in shared preferences. Until bindSource has set both
 * the group and the prefix, load returns null and save does nothing.
 */
package app.directions2

import android.content.SharedPreferences
import app.context.ContextHolder

class PlaceStore {
    private val context = ContextHolder.context
    private var prefs: SharedPreferences? = null
    private var prefix: String? = null

    fun load(): PlaceData? {
        val prefs = prefs ?: return null
        val prefix = prefix ?: return null
        return PlaceData.fromPrefs(prefs, prefix)
    }

    fun save(placeData: PlaceData) {
        val prefs = prefs ?: return
        val prefix = prefix ?: return
        placeData.saveTo(prefs, prefix)
    }

    fun bindSource(endpoint: DirectionEndpoint?) {
        // A null endpoint clears the prefix but keeps any earlier prefs, so later loads and saves
        // become no-ops.
        prefix = endpoint?.param
        val group = endpoint?.group ?: return
        prefs = context.getSharedPreferences(group, 0)
    }
}
