/*
 * Tracks the device's network state and exposes it through a LiveData holding a NetworkState.
 * init, called once on the main thread, obtains the ConnectivityManager and registers a callback
 * with a default NetworkRequest. The callback keeps one NetworkSnapshot up to date, with the most
 * recently seen network first, and posts that same object after each change. The first network in
 * the list decides whether the state counts as Wi-Fi, cellular or connected. If registration
 * throws a SecurityException, a DisconnectedState is published instead.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.lifecycle.MutableLiveData
import com.yahoo.mobile.client.share.logging.Log

object NetworkMonitor {
    /**
     * Assigned in init before registerCallback and publishInitialState use it.
     */
    private lateinit var cm: ConnectivityManager
    /**
     * After setup it holds the one shared NetworkSnapshot, so reading it later reflects changes
     * made after the last post; before init it is empty and isConnectedNow is false.
     */
    private val stateLiveData = MutableLiveData<NetworkState>()
    /**
     * Guards init so a second call neither registers another callback nor adds another logging
     * observer.
     */
    private var initialized = false

    interface NetworkState {
        fun isWifi(): Boolean
        fun isCellular(): Boolean
        fun isConnected(): Boolean
    }

    class DisconnectedState: NetworkState {
        override fun isWifi(): Boolean = false
        override fun isCellular(): Boolean = false
        override fun isConnected(): Boolean = false
    }

    /**
     * A mutable snapshot of the networks known to the device, most recent first.
     */
    private class NetworkSnapshot: NetworkState {
        /**
         * Index 0 is the most recently available network; the state methods look only at that
         * head.
         */
        val networks = mutableListOf<Network>()
        /**
         * A lost network keeps its key with a null value, so a missing key and a lost network both
         * look up as null.
         */
        val capabilitiesByNetwork = mutableMapOf<Network, NetworkCapabilities?>()

        /**
         * Locks on the snapshot, the same monitor the callback uses, so the list and map are read
         * together; with no network, or a head whose capabilities are null, each state method
         * returns false.
         */
        override fun isWifi(): Boolean = synchronized(this) {
            networks.firstOrNull()?.let { network ->
                capabilitiesByNetwork[network]?.let { hasWifiTransport(it) }
            } ?: false
        }

        override fun isCellular(): Boolean = synchronized(this) {
            networks.firstOrNull()?.let { network ->
                capabilitiesByNetwork[network]?.let { hasCellularTransport(it) }
            } ?: false
        }

        @RequiresApi(23)
        override fun isConnected(): Boolean = synchronized(this) {
            networks.firstOrNull()?.let { network ->
                capabilitiesByNetwork[network]?.let { hasValidatedInternet(it) }
            } ?: false
        }
    }

    /**
     * Whether the network has internet and Android's Connectivity Service reports it as "VALIDATED"
     */
    @RequiresApi(23)
    private fun hasValidatedInternet(connectivityCapabilities: NetworkCapabilities): Boolean =
        connectivityCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            connectivityCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    private fun hasCellularTransport(connectivityCapabilities: NetworkCapabilities): Boolean =
        connectivityCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

    private fun hasWifiTransport(connectivityCapabilities: NetworkCapabilities): Boolean =
        connectivityCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    @JvmStatic
    @MainThread
    fun init(context: Context, enableLogging: Boolean) {
        // Later calls return at once even with different arguments, so enableLogging only counts
        // on the first call.
        if (initialized) return
        initialized = true

        cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        registerCallback()

        if (enableLogging) {
            // observeForever keeps this observer for the life of the process; each published state
            // logs its three flags.
            stateLiveData.observeForever { state ->
                Log.debug("ConnectivityUtil", "onNetworkChanged: isConnected:${state.isConnected()} / WiFi:${state.isWifi()} / Mobile:${state.isCellular()}")
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @MainThread
    private fun registerCallback() {
        try {
            // The callback and publishInitialState write into this one snapshot.
            val currentSnapshot = NetworkSnapshot()
            cm.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.debug("ConnectivityUtil", "onAvailable $network")
                        // Queried outside the lock; when it is null the network still moves to the
                        // head, but nothing is posted.
                        val updatedCapabilities = cm.getNetworkCapabilities(network)
                        synchronized(currentSnapshot) {
                            // Removing first keeps each network in the list once; a network seen
                            // again moves to the front.
                            currentSnapshot.networks.remove(network)
                            currentSnapshot.networks.add(0, network)
                            currentSnapshot.capabilitiesByNetwork[network] = updatedCapabilities
                        }
                        // Only publish once the capabilities are known.
                        if (updatedCapabilities != null) {
                            stateLiveData.postValue(currentSnapshot)
                        }
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities,
                    ) {
                        Log.debug("ConnectivityUtil", "onCapabilitiesChanged $network")
                        // A network first seen here is only tracked if it is validated.
                        synchronized(currentSnapshot) {
                            // A tracked network only gets its capabilities replaced and keeps its
                            // position; an unknown network without validated internet is stored in
                            // the map but left out of the list.
                            if (!currentSnapshot.networks.contains(network)) {
                                if (hasValidatedInternet(networkCapabilities)) {
                                    currentSnapshot.networks.add(0, network)
                                }
                            }
                            currentSnapshot.capabilitiesByNetwork[network] = networkCapabilities
                        }
                        // Posts even when the network was left out of the list, in which case the
                        // head state is unchanged.
                        stateLiveData.postValue(currentSnapshot)
                    }

                    override fun onLost(network: Network) {
                        Log.debug("ConnectivityUtil", "onLost $network")
                        synchronized(currentSnapshot) {
                            currentSnapshot.networks.remove(network)
                            // Nulls the value instead of removing the key, so the map keeps one
                            // entry per network ever seen.
                            currentSnapshot.capabilitiesByNetwork[network] = null
                        }
                        // If the lost network was the head, the next one becomes the head; with
                        // none left, every state method returns false.
                        stateLiveData.postValue(currentSnapshot)
                    }
                }
            )

            // Runs after registration and moves the active network to the front even if the
            // callback already added it; setValue makes the value available as soon as init
            // returns, before any posted update.
            publishInitialState(currentSnapshot)
        } catch(e: java.lang.SecurityException) {
            Log.error("ConnectivityUtil", "caught https://issuetracker.google.com/issues/175055271", e)
            // setValue here requires the main thread, as the annotations state.
            stateLiveData.value = DisconnectedState()
        }
    }

    @JvmStatic
    fun isConnectedNow(): Boolean =
        stateLiveData.value?.isConnected() == true

    @MainThread
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun publishInitialState(snapshot: NetworkSnapshot) {
        // Seed the snapshot with the currently active network.
        val activeNetwork = cm.activeNetwork
        if (activeNetwork != null) {
            val activeCapabilities = cm.getNetworkCapabilities(activeNetwork)
            synchronized(snapshot) {
                // Same remove-then-insert as onAvailable, so the active network ends up first and
                // appears once.
                snapshot.networks.remove(activeNetwork)
                snapshot.networks.add(0, activeNetwork)
                snapshot.capabilitiesByNetwork[activeNetwork] = activeCapabilities
            }
        }
        stateLiveData.value = snapshot
    }
}
