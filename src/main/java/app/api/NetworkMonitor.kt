/*
 * Reports whether the device has a usable network and whether that network is Wi-Fi. createMonitor
 * returns the only implementation shown, which takes its context from ContextHolder when it is
 * built. Each check fetches the ConnectivityManager again and asks ConnectivityUtil for the active
 * network's capabilities, so results reflect the moment of the call and no state is cached. A
 * missing service is treated differently by the two checks.
 */
package app.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.context.ContextHolder

interface NetworkMonitor {
    fun isConnected(): Boolean
    fun isWifi(): Boolean

    companion object {
        fun createMonitor(): NetworkMonitor {
            return NetworkMonitorImpl()
        }
    }

    private class NetworkMonitorImpl : NetworkMonitor {
        private val context = ContextHolder.context

        override fun isConnected(): Boolean {
            // The safe cast gives null if the service is missing or has another type, and that
            // leads to the branch below.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return when (cm) {
                        // Without a connectivity service, assume a connection
                        null -> true
                        else -> {
                            // No active network or no capabilities makes isConnected return false
                            // straight away.
                            val networkCapabilities: NetworkCapabilities =
                                ConnectivityUtil.getActiveCapabilities(cm)
                                    ?: return false

                            // Only Wi-Fi, cellular and Ethernet transports count, so an active
                            // network that reports none of these three counts as disconnected.
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_CELLULAR
                            )
                                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        }
                   
            }
        }

        override fun isWifi(): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return when (cm) {
                        // Unlike isConnected, a missing connectivity service here means "not on
                        // Wi-Fi".
                        null -> false
                        else -> {
                            val networkCapabilities: NetworkCapabilities =
                            ConnectivityUtil.getActiveCapabilities(cm)
                                ?: return false

                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        }
                    
            }
        }
    }
}
