package app.config

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.cache.ConfigCache
import app.config.sync.ConfigSync
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The app's remote config. ConfigStore, ConfigCache and ConfigSync must be initialized before
 * fetch() or build() is called.
 */
class YConfig private constructor() {
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: ConfigListener? = null
    private val listeners = CopyOnWriteArrayList<ConfigListener>()
    private val properties = ConcurrentHashMap<String, String>()

    fun setListener(listener: ConfigListener) {
        this.listener = listener
    }

    /**
     * Told each result after the listener set with setListener.
     */
    fun registerListener(listener: ConfigListener) {
        listeners.add(listener)
    }

    /**
     * Sent with each fetch as a query parameter.
     */
    fun setProperty(key: String, value: String) {
        properties[key] = value
    }

    /**
     * Fetches on a background thread; the listener is told the result on the main thread.
     */
    fun fetch() {
        executor.execute {
            val error = try {
                ConfigSync.getInstance().sync(properties)
                null
            } catch (e: Exception) {
                ConfigError(e.message ?: e.toString(), e)
            }
            mainHandler.post {
                for (listener in listOfNotNull(listener) + listeners) {
                    if (error == null) listener.onSuccess() else listener.onError(error)
                    listener.onComplete()
                }
            }
        }
    }

    /**
     * An accessor over the config as it is now.
     */
    fun build(): ConfigAccessor = ConfigAccessor(ConfigCache.getInstance().values)

    companion object {
        private val instance = YConfig()

        @JvmStatic
        fun getInstance(context: Context): YConfig = instance

        @JvmStatic
        fun from(context: Context): YConfig = instance
    }
}
