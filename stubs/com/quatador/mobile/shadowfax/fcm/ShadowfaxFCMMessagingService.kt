// Stand-in for the Shadowfax FCM push client (an outside SDK that no registry serves): only the
// members that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the FCM messages and tokens and hands them to [ShadowfaxFCM]. */
class ShadowfaxFCMMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        ShadowfaxFCM.getInstance(this).onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
        ShadowfaxFCM.getInstance(this).onNewToken(token)
    }
}
