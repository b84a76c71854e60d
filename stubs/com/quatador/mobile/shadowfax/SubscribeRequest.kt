// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

/** Tags to add (with their display names) and to remove, for the account given by [auth] or else this device. */
class SubscribeRequest private constructor(
    val auth: Association?,
    val subscribeTags: Map<String, String?>,
    val unsubscribeTags: List<String>,
) {
    class Builder {
        private var auth: Association? = null
        private val subscribeTags = LinkedHashMap<String, String?>()
        private val unsubscribeTags = mutableListOf<String>()

        fun setAccessTokenForAuth(namespace: String, accessToken: String) = apply { auth = Association(namespace, accessToken) }

        fun addSubscribeTag(tag: String, displayName: String?) = apply { subscribeTags[tag] = displayName }

        fun addUnsubscribeTag(tag: String) = apply { unsubscribeTags.add(tag) }

        fun build() = SubscribeRequest(auth, subscribeTags, unsubscribeTags)
    }
}
