/*
 * Connects the app to the podcast SDK and offers thin entry points for opening pages, playing
 * episodes and syncing the signed-in user. initialize builds the network, UI, image, navigation,
 * toast, error-view, analytics, sign-in and cookie adapters and hands them all to
 * SdkSetup.configure in one call. It then registers a lifecycle callback and pushes the current
 * account. Most adapters reach the foreground screen through ActivityTracker.activity and silently
 * do nothing when it is null. Each call to initialize registers one more lifecycle callback, so
 * repeated calls stack them.
 */
package podcast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Size
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.runtime.internal.StabilityInferred
import app.activity.ActivityCallbacksAdapter
import app.activity.ActivityTracker
import app.cookie.CookieCallback
import app.api.AppConfig
import app.extensions.ToastAction
import app.extensions.launchCustomTab
import app.extensions.showAtOffset
import app.extensions.withDarkMode
import app.extensions.sendYi13nEvent
import app.tracking.Metric
import app.model.Region
import app.model.UserState
import app.res.DrawableIds
import app.res.ThemeStyleIds
import app.resources.CommonPageConfig
import app.resources.CookiesProvider
import app.resources.DiscoverPageConfig
import app.resources.NavigationDelegate
import app.resources.NetworkConfig
import app.resources.PodcastSdk
import app.resources.ResourcesConfig
import app.resources.ShareDelegate
import app.resources.ToastDelegate
import app.resources.UiConfig
import app.settings.EmptyImageLoadListener
import app.settings.ImageLoadConfig
import app.settings.SettingsHelper
import app.settings.UserAgentHolder
import app.setup.SdkSetup
import analytics.LogSource
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import com.valsatec.android.podcast.core.utils.view.BaseErrorView
import model.ErrorState
import java.lang.ref.WeakReference
import java.net.HttpCookie
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * A singleton object; shared state lives in the SDK and in the adapters handed to it, not in
 * fields here.
 */
@StabilityInferred(parameters = 1)
object PodcastHelper {

    /**
     * Each path is compared with the lowercased first URI path segment in handleDeepLink; value is
     * private, so path is the only way to read it.
     */
    enum class PodcastPage(private val value: String) {
        Discovery("discovery"),
        PodcastList("podcast"),
        Audio("audio")
        ;
        val path: String get() = value
    }

    fun initialize(
        context: Context,
        disablePodcastPages: Set<Class<out Activity>>
    ) {
        // Every adapter gets the application context rather than the caller's, so a short-lived
        // Activity passed in is not held by the long-lived adapters.
        val appContext = context.applicationContext
        val resourcesConfig = SdkSetup()
        val networkConfig = NetworkConfig(
            userAgent = UserAgentHolder.getUserAgent(),
            host = AppConfig.stopPath,
            nameSpace = "busapp"
        )
        val imageLoader = createImageLoader()
        val navigator = createNavigator(appContext)
        val configured = createConfig(appContext)
        val dialogPresenter = createDialogPresenter()
        val viewFactory = createViewFactory()
        val analyticsTracker = createAnalyticsTracker()
        val signInAction = createSignInAction()
        val cookieProvider = createCookieProvider(appContext)
        // The region is fixed here and does not come from device settings.
        val region = Region.TW
        val commonPageConfig = CommonPageConfig(
            showShareButton = false
        )
        val discoverConfig = DiscoverPageConfig(
            channelLayoutType = DiscoverPageConfig.ChannelLayoutType.Carousel,
            recentPlayedModulePosition = DiscoverPageConfig.ModulePosition.BelowFirstEditorialModule,
            enableHeaderSearchButton = true,
            eventHandler = SearchClickListener()
        )
        val uiConfig = UiConfig(
            discoverPageConfig = discoverConfig,
            commonPageConfig = commonPageConfig
        )
        resourcesConfig.configure(appContext,
            networkConfig,
            imageLoader,
            navigator,
            configured,
            dialogPresenter,
            viewFactory,
            analyticsTracker,
            signInAction,
            cookieProvider,
            region,
            uiConfig)

        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            PodcastActivityLifecycleCallbacks(disabledPages = disablePodcastPages))
        // Seeds the SDK with whoever is signed in right now; later sign-in or sign-out changes
        // must be pushed through updateAccount.
        val account = PhoenixAccountManager.getInstance(context).getActiveAccount(context)
        updateAccount(account)
    }

    private fun createCookieProvider(appContext: Context): CookiesProvider = AccountCookieProvider(appContext)

    private fun createSignInAction() = SignInAction()

    private fun createAnalyticsTracker(): app.resources.AnalyticsTracker = AnalyticsTracker()

    private fun createViewFactory() = ViewFactory()

    private fun createDialogPresenter() = DialogPresenter()

    /**
     * The dark app colour is read from settings once, at initialization, and is not refreshed
     * afterwards.
     */
    private fun createConfig(appContext: Context): ResourcesConfig {
        val settingsHelper = SettingsHelper(appContext)
        val accessibilityColor = settingsHelper.appColorDarkValue
        return ResourcesConfig(
            accessibilityColor = accessibilityColor,
            drawable = DrawableIds.ribbonBackground
        )
    }

    private fun createNavigator(appContext: Context) = PodcastNavigator(appContext)

    private fun createImageLoader(): app.resources.ImageLoader = ImageLoader()

    fun handleDeepLink(context: Context, uri: Uri?) {
        if (uri == null) {
            return
        }
        val pathSegments: List<String>? = uri.pathSegments
        // A URI with path /Discovery/123 gives segments Discovery and 123, so query becomes
        // "discovery"; a URI with no path gives null and falls to the else branch.
        val query: String? = pathSegments?.getOrNull(0)?.lowercase(Locale.getDefault())
        // Every path currently leads to the discovery page
        when (query) {
            PodcastPage.Discovery.path -> {
                openDiscovery(context)
            }
            else -> {
                openDiscovery(context)
            }
        }
    }

    /**
     * JvmStatic lets Java callers write PodcastHelper.clearCache() without going through INSTANCE.
     */
    @JvmStatic
    fun clearCache() {
        PodcastSdk.stopPlayback()
    }

    fun playEpisode(context: Context, podcastId: String, episodeId: String, autoPlay: Boolean) {
        PodcastSdk.playEpisode(context, podcastId, episodeId, autoPlay)
    }

    fun openPodcast(context: Context, podcastId: String, autoPlay: Boolean) {
        PodcastSdk.openPodcast(context, podcastId, autoPlay)
    }

    fun openDiscovery(context: Context) {
        PodcastSdk.openPlayer(context)
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates; any other
     * exception, or a missing active module, yields null.
     */
    suspend fun getModule(moduleId: Int) = try {
        PodcastSdk.getActiveModule()?.getModules(moduleId = moduleId)
    } catch (e: CancellationException) {
        throw e
    } catch (ignore: Exception) {
        null
    }

    fun updateAccount(account: PhoenixAccount?) {
        // A null account maps to UserState.empty(); an account whose guid is null still builds a
        // UserState through orEmpty() rather than the empty state.
        PodcastSdk.setUser(account?.let { UserState(it.guid.orEmpty()) } ?: UserState.empty())
    }

    /**
     * Serves the SDK's navigation requests: external links open in a custom tab, and login checks
     * go through the account manager.
     */
    private class PodcastNavigator(
        applicationContext: Context
    ): NavigationDelegate {
        private val appContext = applicationContext

        private val accountHelper = PhoenixAccountManager.getInstance(applicationContext)

        override fun openUrl(url: String) {
            val uri =
                try {
                    // Only http and https URLs pass URLUtil.isNetworkUrl; anything else, or a
                    // parse error, leaves uri null and the request is dropped.
                    if (URLUtil.isNetworkUrl(url)) Uri.parse(url) else null
                } catch (e: Exception) {
                    null
                }
            // With no foreground activity, the link is ignored even when it parsed.
            val activity = ActivityTracker.activity
            if (uri != null && activity != null) {
                activity.launchCustomTab(uri)
            }
        }

        override fun openPodcast(
            podcastId: String,
            podcastTitle: String
        ) {
        }

        override fun openEpisode(
            podcastId: String,
            podcastTitle: String,
            episodeId: String,
            episodeTitle: String
        ) {
        }

        /**
         * With an active account the callback gets true at once; otherwise login is started from
         * the foreground activity, and this method does not invoke the callback on that path.
         */
        override fun checkLogin(callback: (Boolean) -> Unit) {
            val account = accountHelper.getActiveAccount(appContext)
            if (account != null) {
                callback(true)
                return
            }
            val activity = ActivityTracker.activity
            if (activity != null) {
                accountHelper.loginFrom(activity)
            }
        }
    }

    /** Hides the mini player on the given pages and shows it again when leaving them. */
    @StabilityInferred(parameters = 0)
    class PodcastActivityLifecycleCallbacks(
        private val disabledPages: Set<Class<out Activity>>
    ) : ActivityCallbacksAdapter() {

        /**
         * Records that this callback itself hid the mini player. For example, resuming a disabled
         * page while the player is visible hides it and sets the flag; the next non-disabled page
         * shows it again and clears the flag. If the player was already hidden, the flag stays
         * false and nothing is re-shown.
         */
        private var resumeHandled = false

        override fun onActivityResumed(activity: Activity) {
            // The match is on the exact runtime class, so subclasses of a listed activity are not
            // treated as disabled.
            if (disabledPages.contains(activity::class.java)) {
                if (PodcastSdk.isMiniPlayerVisible()) {
                    PodcastSdk.hideMiniPlayer()
                    resumeHandled = true
                }
            } else if (resumeHandled) {
                PodcastSdk.showMiniPlayer()
                resumeHandled = false
            }
        }
    }

    private class AccountCookieProvider(
        applicationContext: Context
    ): CookiesProvider {
        private val context = applicationContext

        /**
         * Cookies are read from the active account on each call, so they follow sign-in changes;
         * the result is null when no one is signed in.
         */
        override fun getCookies(): List<HttpCookie>? =
            PhoenixAccountManager.getInstance(context).getActiveAccount(context)?.cookies
    }

    private class DialogPresenter: ToastDelegate {
        /**
         * Both success types set the positive flag passed to showAtOffset; an action button is
         * attached only when the message has an actionLabel.
         */
        override fun showToast(context: Context, anchor: View, toastType: ToastDelegate.ToastType, message: ToastDelegate.ToastMessage) {
            val activity = ActivityTracker.activity
            if (activity != null) {
                activity.showAtOffset(message.message,
                    toastType == ToastDelegate.ToastType.SUCCESS_POSITIVE || toastType == ToastDelegate.ToastType.SUCCESS_NEGATIVE,
                    yOffset = 0,
                    view = null,
                    action = message.actionLabel?.let {
                        // Tapping the action calls onAction when the message supplies one and does
                        // nothing otherwise.
                        ToastAction(it) {
                        message.onAction?.invoke()
                    } })
            }
        }
    }

    private class ViewFactory: app.resources.ViewFactory {
        override fun createView(context: Context): BaseErrorView {
            // The error view is themed by wrapping a dark-mode context in the dark podcast theme.
            val cv = ContextThemeWrapper(context.withDarkMode(), ThemeStyleIds.podcast_theme_dark)
            return object : BaseErrorView(cv) {
                override fun onErrorChanged(error: ErrorState) {}
            }
        }

    }

    private class AnalyticsTracker: app.resources.AnalyticsTracker {

        /**
         * The getter builds a new map on every read; each metric maps to the spaceId of its
         * matching LogSource.
         */
        override val durations: Map<Metric, Long>
            get() = mapOf(
                Metric.MINI_PLAYER to LogSource.PodcastMiniPlayer.spaceId,
                Metric.DISCOVERY_PAGE to LogSource.PodcastDiscover.spaceId,
                Metric.PODCAST_PAGE to LogSource.PodcastSinglePage.spaceId,
                Metric.EPISODE_PAGE to LogSource.PodcastEpisodePage.spaceId,
                Metric.MY_FOLLOW_PAGE to LogSource.PodcastMyFollowPage.spaceId,
                Metric.SEARCH_ASSIST_PAGE to LogSource.PodcastSearchAssistPage.spaceId,
                Metric.SEARCH_RESULT_PAGE to LogSource.PodcastSearchResultPage.spaceId
            )

        override fun trackEvent(
            eventName: String,
            isAutoTracking: Boolean,
            duration: Long,
            contextData: Map<String, Any>
        ) {
            // Context values are stringified with toString before logging; trackTimedEvent differs
            // only in calling logEventWithLink instead of logEvent.
            return CookieCallback.logEvent(
                key = eventName,
                isAutoTracking = isAutoTracking,
                duration = duration,
                contextData = contextData.mapValues { it.value.toString() }
            )
        }

        override fun trackTimedEvent(
            eventName: String,
            isAutoTracking: Boolean,
            duration: Long,
            contextData: Map<String, Any>
        ) {
            return CookieCallback.logEventWithLink(
                key = eventName,
                isAutoTracking = isAutoTracking,
                duration = duration,
                contextData = contextData.mapValues { it.value.toString() }
            )
        }
    }

    private class SearchClickListener: DiscoverPageConfig.DiscoverEventHandler {
        override fun onEvent() {
            // Fired by the discover page's header search button; sends a fixed event name tagged
            // with the discover log source.
            sendYi13nEvent("podcast_searchclick") {
                setSource(LogSource.PodcastDiscover)
            }
        }
    }

    private class ImageLoader: app.resources.ImageLoader {

        override fun loadImage(url: String?, imageView: ImageView?, corner: Float?, defaultDrawable: Drawable?, listener: app.resources.ImageLoader.ImageLoadListener?) {
            // A null url returns without notifying the listener of either success or failure.
            if (url == null) {
                return
            }
            // With a view, the image loads straight into it; without one, it loads at Size(0, 0)
            // and the result reaches the caller only through the listener.
            if (imageView != null) {
                app.settings.ImageLoader.loadUrlInto(
                    url = url,
                    view = imageView,
                    config = ImageLoadConfig(placeholder = defaultDrawable, corner = corner?.toInt() ?: 0),
                    loadListener = ImageTarget(view = imageView, callback = listener)
                )
            } else {
                app.settings.ImageLoader.loadUrlWithSize(
                    url = url,
                    size = Size(0, 0),
                    config = ImageLoadConfig(placeholder = defaultDrawable, corner = corner?.toInt() ?: 0),
                    loadListener = ImageTarget(view = null, callback = listener)
                )
            }
        }
    }

    private class ImageTarget(
        view: ImageView?,
        private val callback: app.resources.ImageLoader.ImageLoadListener?
    ) : EmptyImageLoadListener<Drawable>() {
        /**
         * The view is held weakly so a pending load does not keep it alive; once it is collected,
         * callbacks receive a null targetRef.
         */
        private val viewRef = view?.let { WeakReference(it) }

        override fun onResourceReady(
            v: ImageView?,
            resource: Drawable?
        ) {
            callback?.onLoadSucceeded(
                targetRef = viewRef?.get(),
                drawable = (resource as? BitmapDrawable)?.bitmap
            )
        }

        override fun onLoadFailed(e: Throwable?) {
            callback?.onLoadFailed(targetRef = viewRef?.get(), throwable = e)
        }
    }

    private class SignInAction: ShareDelegate {
        /**
         * Starts login from the foreground activity; when none is tracked, nothing happens.
         */
        override fun initialize(context: Context) {
            val activity = ActivityTracker.activity
            if (activity != null) {
                val accountHelper = PhoenixAccountManager.getInstance(activity.applicationContext)
                accountHelper.loginFrom(activity)
            }
        }
    }
}
