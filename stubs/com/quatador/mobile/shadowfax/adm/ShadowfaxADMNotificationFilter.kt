// Stand-in for the Shadowfax ADM push client (Amazon devices; an outside SDK that no registry serves):
// only the members that the app calls. No ADM message arrives.
package com.quatador.mobile.shadowfax.adm

import android.content.Intent

open class ShadowfaxADMNotificationFilter {
    fun interface INotificationListener {
        fun onNotificationReceived(intent: Intent)
    }

    private val path = mutableListOf<String>()
    private var expected: String? = null
    private var listener: INotificationListener? = null

    fun withNextPath(key: String) = apply { path.add(key) }

    fun withEqual(value: String) = apply { expected = value }

    fun setNotificationListener(listener: INotificationListener) {
        this.listener = listener
    }
}
