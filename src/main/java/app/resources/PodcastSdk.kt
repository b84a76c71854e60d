/*
 * Singleton entry point that keeps one PodcastConfig, sets up networking, and routes host calls to
 * submodules found by type in subModules. initialize must run before any method that reads
 * sConfig. setUser writes the user LiveData that initialize handed to each ModuleInitializer, and
 * isUserLoggedIn reads it. If a needed module is absent, the call does nothing or returns null or
 * false.
 */
package app.resources

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.model.UserState
import app.modules.Destinations
import app.modules.MiniPlayerModule
import app.modules.ModuleInitializer
import app.modules.PlaybackModule
import app.modules.PlayerModule
import app.nav2.Destination
import app.util.NetworkMonitor
import network.JsonHttpClientFactory

object PodcastSdk {
    /**
     * Set once by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sConfig: PodcastConfig

    private var activeModule: PlayerModule? = null

    /**
     * Shared with every ModuleInitializer during initialize, so they can observe user changes.
     */
    private val userData = MutableLiveData<UserState>()

    fun getActiveModule(): PlayerModule? = activeModule

    fun getPlaybackState(): LiveData<Destination>? {
        val destinations = sConfig.subModules.find { it is Destinations } as? Destinations
        return destinations?.destinationLiveData()
    }

    fun initialize(config: PodcastConfig) {
        // Later calls return here, so the first config wins and modules are not initialized twice.
        if (this::sConfig.isInitialized) return
        sConfig = config

        NetworkMonitor.init(config.context, false)
        // Cookies are read through a lambda, and a null list from the provider becomes an empty
        // one.
        JsonHttpClientFactory.initialize(
            config.context,
            config.networkConfig.userAgent,
            { config.cookiesProvider.getCookies() ?: emptyList() },
            null
        )
        // Only the first PlaybackModule in the set is used; without one, activeModule stays null.
        val playbackModule = config.subModules.find { it is PlaybackModule } as? PlaybackModule
        activeModule = playbackModule?.playerModule

        for (module in config.subModules) {
            if (module is ModuleInitializer) {
                module.initialize(userData)
            }
        }
    }

    /**
     * Both an unset value and UserState.empty() count as logged out.
     */
    fun isUserLoggedIn(): Boolean = userData.value.let { it != null && it != UserState.empty() }

    fun setUser(user: UserState) {
        // LiveData.value may only be set on the main thread; other threads use postValue, which
        // applies the value later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            userData.value = user
        } else {
            userData.postValue(user)
        }
    }

    fun playEpisode(
        context: Context,
        podcastId: String,
        episodeId: String,
        openWithExpandedPlayer: Boolean = false,
    ) {
        val destinations = sConfig.subModules.find { it is Destinations } as? Destinations
        destinations?.playEpisode(context, podcastId, episodeId, openWithExpandedPlayer)
    }

    fun openPodcast(context: Context, podcastId: String, openWithExpandedPlayer: Boolean = false) {
        val destinations = sConfig.subModules.find { it is Destinations } as? Destinations
        destinations?.openPodcast(context, podcastId, openWithExpandedPlayer)
    }

    fun openLibrary(context: Context) {
        val destinations = sConfig.subModules.find { it is Destinations } as? Destinations
        destinations?.openLibrary(context)
    }

    fun openPlayer(context: Context) {
        val destinations = sConfig.subModules.find { it is Destinations } as? Destinations
        destinations?.openPlayer(context)
    }

    fun showMiniPlayer() {
        val miniPlayerModule = sConfig.subModules.find { it is MiniPlayerModule } as? MiniPlayerModule
        miniPlayerModule?.show()
    }

    fun isMiniPlayerVisible(): Boolean {
        val miniPlayerModule = sConfig.subModules.find { it is MiniPlayerModule } as? MiniPlayerModule
        return miniPlayerModule?.isVisible() ?: false
    }

    fun hideMiniPlayer() {
        val miniPlayerModule = sConfig.subModules.find { it is MiniPlayerModule } as? MiniPlayerModule
        miniPlayerModule?.hide()
    }

    fun stopPlayback() {
        val playbackModule = sConfig.subModules.find { it is PlaybackModule } as? PlaybackModule
        playbackModule?.stop()
    }
}
