package app.config.cache

import android.content.Context
import app.config.store.ConfigStore
import org.json.JSONException
import org.json.JSONObject

/**
 * The config in memory. It starts from what ConfigStore holds and is replaced by each fetch.
 */
class ConfigCache private constructor() {
    @Volatile
    var values: JSONObject = JSONObject()
        private set

    /**
     * ConfigStore must be initialized first. A stored file that isn't valid JSON leaves the cache
     * empty.
     */
    fun initialize(context: Context) {
        val stored = ConfigStore.getInstance().read() ?: return
        try {
            values = JSONObject(stored)
        } catch (_: JSONException) {
        }
    }

    fun update(values: JSONObject) {
        this.values = values
    }

    companion object {
        private val instance = ConfigCache()

        @JvmStatic
        fun getInstance(): ConfigCache = instance
    }
}
