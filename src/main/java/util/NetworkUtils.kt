package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    @JvmStatic
    fun isBlank(value: String?): Boolean = value.isNullOrBlank()

    /**
     * True when the active network reports internet access.
     */
    @JvmStatic
    fun isNetworkReachable(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The value of a cookie made of "name=value" pairs joined by "&", up to the first pair:
     * "v=1&n=abc" gives "1". A value without "=" comes back unchanged.
     */
    @JvmStatic
    fun parseCookieValue(value: String): String =
        value.substringBefore('&').substringAfter('=')
}
