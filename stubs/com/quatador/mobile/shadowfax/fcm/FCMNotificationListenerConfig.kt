// Stand-in for the Shadowfax FCM push client (an outside SDK that no registry serves): only the
// members that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax.fcm

class FCMNotificationListenerConfig private constructor(val filters: List<ShadowfaxFCMNotificationFilter>) {
    class Builder {
        private val filters = mutableListOf<ShadowfaxFCMNotificationFilter>()

        fun addNotificationFilter(filter: ShadowfaxFCMNotificationFilter) = apply { filters.add(filter) }

        fun build() = FCMNotificationListenerConfig(filters.toList())
    }
}
