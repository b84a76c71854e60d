// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

import com.google.firebase.messaging.RemoteMessage

class ShadowfaxMetaData(val messageId: String?, val meta: String?) {
    companion object {
        @JvmStatic
        fun from(message: RemoteMessage) = ShadowfaxMetaData(message.messageId, message.data["meta"])
    }
}
