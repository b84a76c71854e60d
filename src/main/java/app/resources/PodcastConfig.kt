/*
 * Bundles the context, submodules and host-supplied delegates the SDK needs; PodcastSdk.initialize
 * keeps the first one it receives and finds modules in subModules by type.
 */
package app.resources

import android.content.Context
import app.model.Region
import app.modules.ModuleDescriptor

class PodcastConfig(
    val context: Context,
    val subModules: Set<ModuleDescriptor>,
    val networkConfig: NetworkConfig,
    val imageLoader: ImageLoader,
    val clickDelegate: NavigationDelegate,
    val resourcesConfig: ResourcesConfig,
    val toastMessageDelegate: ToastDelegate,
    val viewFactory: ViewFactory,
    val trackDelegate: AnalyticsTracker,
    val accountDelegate: ShareDelegate,
    val cookiesProvider: CookiesProvider,
    val region: Region,
    val uiConfig: UiConfig,
    )
