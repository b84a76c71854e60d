// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

class RegisterRequest private constructor(val appNotificationEnabled: Boolean) {
    class Builder {
        private var appNotificationEnabled = false

        fun enableAppNotification(enable: Boolean) = apply { appNotificationEnabled = enable }

        fun build() = RegisterRequest(appNotificationEnabled)
    }
}
