package app.network

import androidx.compose.runtime.internal.StabilityInferred
import app.settings.AppSettings
import app.settings.BuildType

/**
 *  URLs
 */
@StabilityInferred(parameters = 1)
sealed class ServerUrls(
    private val productionUrl: String,
    private val stagingUrl: String
) {

    /**
     * Both environments share one address, so urlFor returns the same URL whatever env is passed.
     */
    private constructor(url: String) : this(
        productionUrl = url,
        stagingUrl = url
    )

    /**
     * Release builds always get production, ignoring env. Other builds choose by env, e.g. Staging
     * on a debug build gives the staging URL. The bus.server system property, when set, wins over
     * both.
     */
    fun urlFor(env: Environment2): String = serverOverride ?: when {
        AppSettings.buildType == BuildType.Release -> productionUrl
        else -> when (env) {
            Environment2.Staging -> stagingUrl
            Environment2.Production -> productionUrl
        }
    }

    companion object {
        /**
         * Read once. When set (e.g. "http://localhost:8080/" for local stand-in servers), every
         * entry answers with this base URL; unset, the addresses below stay.
         */
        private val serverOverride: String? = System.getProperty("bus.server")
    }

    @StabilityInferred(parameters = 1)
    object ApiBus : ServerUrls(
        productionUrl = "https://api.bus.example/",
        stagingUrl = "https://stage-api.bus.example/"
    )

    @StabilityInferred(parameters = 1)
    object FilesBus : ServerUrls(
        productionUrl = "https://files.bus.example/",
        stagingUrl = "https://stage-files.bus.example/"
    )

    @StabilityInferred(parameters = 1)
    object ApacBusTracker : ServerUrls(
        productionUrl = "https://apac-bus-tracker.media.example",
        stagingUrl = "https://staging-apac-bus-tracker.media.example"
    )

    @StabilityInferred(parameters = 1)
    object BusServer : ServerUrls(
        productionUrl = "https://busserver.bus.example/",
        stagingUrl = "https://stage-busserver.bus.example/"
    )

    /**
     * Single-address entry: staging resolves to the production URL.
     */
    @StabilityInferred(parameters = 1)
    object TwSearch : ServerUrls(url = "https://tw.search.example/")

    @StabilityInferred(parameters = 1)
    object Loyalty : ServerUrls(
        productionUrl = "https://loyalty.media.example",
        stagingUrl = "https://staging-loyalty.media.example/"
    )

    @StabilityInferred(parameters = 1)
    object MemberTree : ServerUrls(
        productionUrl = "https://tw.portal.example/member/tree",
        stagingUrl = "https://staging-tw.mobi.portal.example/member/tree/"
    )

    @StabilityInferred(parameters = 1)
    object NcpGateway : ServerUrls(
        productionUrl = "https://ncp-gw-abu.media.example/",
        stagingUrl = "https://graviton-ncp-content-gateway-staging.media.example/"
    )

    /**
     * The staging address uses explicit port 4443, unlike the other entries.
     */
    @StabilityInferred(parameters = 1)
    object GravitonGateway : ServerUrls(
        productionUrl = "https://tw-gw-busapp.media.example/",
        stagingUrl = "https://abumedia-graviton-gateway-stage-apac.media.example:4443/"
    )

    /**
     * The remote config (YConfig) server; one address for both environments.
     */
    @StabilityInferred(parameters = 1)
    object RemoteConfig : ServerUrls(url = "https://yconfig.bus.example/")

    /**
     * Same production host as GravitonGateway, but with no separate staging address.
     */
    @StabilityInferred(parameters = 1)
    object BusAppGateway : ServerUrls(url = "https://tw-gw-busapp.media.example/")
}
