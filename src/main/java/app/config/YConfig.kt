package app.config

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.cache.ConfigCache
import app.config.sync.ConfigSync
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

    fun setListener(listener: ConfigListener) {
        this.listener = listener
    }

    /**
     * Fetches on a background thread; the listener is told the result on the main thread.
     */
    fun fetch() {
        executor.execute {
            val error = try {
                ConfigSync.getInstance().sync()
                null
            } catch (e: Exception) {
                ConfigError(e.message ?: e.toString(), e)
            }
            mainHandler.post {
                val listener = listener ?: return@post
                if (error == null) listener.onSuccess() else listener.onError(error)
                listener.onComplete()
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
