// Stand-in for the Shadowfax FCM push client (an outside SDK that no registry serves): only the
// members that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax.fcm

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.Shadowfax
import java.util.concurrent.CopyOnWriteArrayList

/** Holds the notification modules; a message handed to [onMessageReceived] goes to their filters. */
class ShadowfaxFCM private constructor(private val context: Context) : Shadowfax() {
    private val modules = CopyOnWriteArrayList<ShadowfaxFCMNotificationModule>()

    fun createNotificationModule(config: FCMNotificationListenerConfig, environment: Int): ShadowfaxFCMNotificationModule =
        ShadowfaxFCMNotificationModule(context, this, config, environment).also { modules.add(it) }

    fun onMessageReceived(message: RemoteMessage) {
        for (module in modules) {
            module.config.filters.forEach { it.dispatch(message) }
        }
    }

    companion object {
        @Volatile
        private var instance: ShadowfaxFCM? = null

        @JvmStatic
        fun getInstance(context: Context): ShadowfaxFCM =
            instance ?: synchronized(this) {
                instance ?: ShadowfaxFCM(context.applicationContext).also { instance = it }
            }
    }
}
