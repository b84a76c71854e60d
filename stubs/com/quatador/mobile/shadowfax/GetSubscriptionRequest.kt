// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

/** [associationKey] names the association whose subscriptions are asked for; null means this device. */
class GetSubscriptionRequest private constructor(val associationKey: String?) {
    class Builder {
        private var associationKey: String? = null

        fun setAssociationWithTypeAndValue(type: String, value: String) = apply { associationKey = "$type:$value" }

        fun setAssociationWithAccessToken(namespace: String, accessToken: String) =
            apply { associationKey = "$namespace:$accessToken" }

        fun build() = GetSubscriptionRequest(associationKey)
    }
}
