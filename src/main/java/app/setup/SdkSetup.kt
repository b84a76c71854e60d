/*
 * Assembles the podcast SDK configuration from the caller's delegates and settings plus a fixed
 * set of four built-in modules, then hands it to PodcastSdk.initialize. The caller supplies
 * everything except the modules. The module set must be built before the config, which takes it as
 * its second argument.
 */
package app.setup

import android.content.Context
import app.download.DownloadModule
import app.history.HistoryModule
import app.modules.ModuleDescriptor
import app.podcast.nav.PodcastNavigator
import app.model.Region
import app.resources.AnalyticsTracker
import app.resources.CookiesProvider
import app.resources.ImageLoader
import app.resources.NavigationDelegate
import app.resources.NetworkConfig
import app.resources.PodcastConfig
import app.resources.PodcastSdk
import app.resources.ResourcesConfig
import app.resources.ShareDelegate
import app.resources.ToastDelegate
import app.resources.UiConfig
import app.resources.ViewFactory
import floatingplayer.FloatingPlayerModule

class SdkSetup {

    fun configure(
        context: Context,
        networkConfig: NetworkConfig,
        imageLoader: ImageLoader,
        clickDelegate: NavigationDelegate,
        resourcesConfig: ResourcesConfig,
        toastMessageDelegate: ToastDelegate,
        viewFactory: ViewFactory,
        trackDelegate: AnalyticsTracker,
        accountDelegate: ShareDelegate,
        cookiesProvider: CookiesProvider,
        region: Region,
        uiConfig: UiConfig,
    ) {
        // FloatingPlayerModule is the only module that receives the context. The others are built
        // with no arguments.
        val modules = setOf<ModuleDescriptor>(
            FloatingPlayerModule(context),
            DownloadModule(),
            PodcastNavigator(),
            HistoryModule(),
        )

        // The arguments are positional, so this order must follow PodcastConfig's parameter order
        // exactly.
        val config = PodcastConfig(
            context,
            modules,
            networkConfig,
            imageLoader,
            clickDelegate,
            resourcesConfig,
            toastMessageDelegate,
            viewFactory,
            trackDelegate,
            accountDelegate,
            cookiesProvider,
            region,
            uiConfig,
        )

        // Initialisation happens only after the complete config is built, so the SDK receives all
        // its dependencies in a single call.
        PodcastSdk.initialize(config)
    }
}
