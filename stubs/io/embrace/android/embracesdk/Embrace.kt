// Stand-in for the Embrace Android SDK (session and crash monitoring; not served by a registry here):
// only the members that the app calls. Nothing is sent anywhere.
package io.embrace.android.embracesdk

import android.content.Context

class Embrace private constructor() {
    var isStarted = false
        private set
    var userIdentifier: String? = null
        private set
    var isAppStartupEnded = false
        private set

    fun start(context: Context) {
        isStarted = true
    }

    fun setUserIdentifier(userId: String?) {
        userIdentifier = userId
    }

    fun endAppStartup() {
        isAppStartupEnded = true
    }

    companion object {
        private val instance = Embrace()

        @JvmStatic
        fun getInstance() = instance
    }
}
