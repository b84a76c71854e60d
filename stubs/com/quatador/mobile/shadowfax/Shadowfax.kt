// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

/** Keeps the push-token listeners and tells them of each new token. */
abstract class Shadowfax {
    interface TokenChangeListener {
        fun onTokenChange(pushToken: String)
    }

    private val tokenListeners = java.util.concurrent.ConcurrentHashMap<String, TokenChangeListener>()

    fun registerTokenChangeListener(key: String, listener: TokenChangeListener) {
        tokenListeners[key] = listener
    }

    fun unRegisterTokenChangeListener(key: String) {
        tokenListeners.remove(key)
    }

    fun onNewToken(pushToken: String) {
        for (listener in tokenListeners.values) {
            listener.onTokenChange(pushToken)
        }
    }
}
