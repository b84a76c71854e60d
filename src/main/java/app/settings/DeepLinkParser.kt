package app.settings

import android.net.Uri
import app.context.ContextHolder
import app.res.R

/**
 * Reads the app's own links, "<scheme>://<host>/...", for the intent handlers that MainActivity
 * chains. The scheme is either of the two deep-link schemes of the app; the host names the target.
 */
object DeepLinkParser {

    private const val HOST_FAVORITES = "favorites"
    private const val HOST_PODCAST = "podcast"
    private const val HOST_LOYALTY = "loyalty"
    private const val HOST_ROUTE_REPORT = "routereport"
    private const val HOST_SETTINGS = "settings"

    private const val PARAM_PAGE_ID = "pageId"
    private const val PARAM_TAB = "tab"

    /**
     * For example "abubus://favorites", "abubus://favorites?pageId=<id>" or
     * "abubus://favorites?tab=1".
     */
    fun isFavoritesIdUri(uri: Uri) = matches(uri, HOST_FAVORITES)

    /**
     * A podcast link such as "abubus://podcast/discovery"; PodcastHelper reads its path.
     */
    fun isDeepLinkUri(uri: Uri) = matches(uri, HOST_PODCAST)

    /**
     * The loyalty program link that a loyalty reminder notification carries.
     */
    fun isDataUri(uri: Uri) = matches(uri, HOST_LOYALTY)

    fun isRouteReportUri(uri: Uri) = matches(uri, HOST_ROUTE_REPORT)

    /**
     * The link that opens the settings screen, or the login when signed out.
     */
    fun isActivityUri(uri: Uri) = matches(uri, HOST_SETTINGS)

    /**
     * Null when the link has no non-empty pageId.
     */
    fun getFavoritesPageId(uri: Uri?): String? =
        uri?.getQueryParameter(PARAM_PAGE_ID)?.takeIf { it.isNotEmpty() }

    /**
     * Null when the link has no tab, or one that is not a number.
     */
    fun getFavoritesTabIndex(uri: Uri?): Int? = uri?.getQueryParameter(PARAM_TAB)?.toIntOrNull()

    /**
     * The scheme must match exactly; the host is matched ignoring case.
     */
    private fun matches(uri: Uri, host: String): Boolean {
        val context = ContextHolder.context
        val scheme = uri.scheme
        val isAppScheme = scheme == context.getString(R.string.deep_link_scheme) ||
            scheme == context.getString(R.string.deep_link_scheme_alt)
        return isAppScheme && uri.host.equals(host, ignoreCase = true)
    }
}
