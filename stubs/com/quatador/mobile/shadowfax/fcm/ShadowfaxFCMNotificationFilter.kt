// Stand-in for the Shadowfax FCM push client (an outside SDK that no registry serves): only the
// members that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax.fcm

import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Hands a message to its listener when the value at the path (a data key, then keys inside its JSON)
 * equals the expected value.
 */
open class ShadowfaxFCMNotificationFilter {
    fun interface INotificationListener {
        fun onNotificationReceived(message: RemoteMessage)
    }

    private val path = mutableListOf<String>()
    private var expected: String? = null
    private var listener: INotificationListener? = null

    fun withNextPath(key: String) = apply { path.add(key) }

    fun withEqual(value: String) = apply { expected = value }

    fun setNotificationListener(listener: INotificationListener) {
        this.listener = listener
    }

    /** Returns whether the message matched and was handed on. */
    fun dispatch(message: RemoteMessage): Boolean {
        var value: String? = path.firstOrNull()?.let { message.data[it] }
        for (key in path.drop(1)) {
            value = value?.let { runCatching { JSONObject(it).optString(key, null) }.getOrNull() }
        }
        if (value == null || value != expected) return false
        listener?.onNotificationReceived(message)
        return true
    }
}
