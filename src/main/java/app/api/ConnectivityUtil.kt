/*
 * Looks up the capabilities of the currently active network, giving null when there is no active
 * network.
 */
package app.api

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object ConnectivityUtil {

    fun getActiveCapabilities(connectivityManager: ConnectivityManager): NetworkCapabilities? {
        return queryActiveCapabilities(connectivityManager)
    }

    private fun queryActiveCapabilities(connectivityManager: ConnectivityManager): NetworkCapabilities? {
        // With no active network, this returns null without querying capabilities.
        val network = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getNetworkCapabilities(network)
    }
}
