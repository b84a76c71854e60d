package app.config.sync

import android.content.Context
import androidx.annotation.WorkerThread
import app.config.cache.ConfigCache
import app.config.store.ConfigStore
import app.network.ClientFactory
import app.network.ServerUrls
import app.settings.SettingsHelper
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Fetches the config JSON from the config server, then stores and caches it.
 */
class ConfigSync private constructor() {
    private lateinit var url: String

    fun initialize(context: Context) {
        val environment = SettingsHelper(context).apiEnvironmentValue
        url = ServerUrls.RemoteConfig.urlFor(environment) + "config"
    }

    /**
     * Blocks until the response has been read. A failed status, an unreadable body or JSON that
     * isn't an object throws, and the stored and cached config stay as they were.
     */
    @WorkerThread
    @Throws(IOException::class, org.json.JSONException::class)
    fun sync(properties: Map<String, String> = emptyMap()) {
        val url = url.toHttpUrl().newBuilder()
            .apply { properties.forEach { (key, value) -> addQueryParameter(key, value) } }
            .build().toString()
        ClientFactory.fetch(url = url).use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            val body = response.body?.string() ?: throw IOException("Empty body from $url")
            val values = JSONObject(body)
            ConfigStore.getInstance().write(body)
            ConfigCache.getInstance().update(values)
        }
    }

    companion object {
        private val instance = ConfigSync()

        @JvmStatic
        fun getInstance(): ConfigSync = instance
    }
}
