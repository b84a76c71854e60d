// Stand-in for the Shadowfax ADM push client (Amazon devices; an outside SDK that no registry serves):
// only the members that the app calls. No ADM message arrives.
package com.quatador.mobile.shadowfax.adm

import android.content.Context

class ShadowfaxADM private constructor() {
    private val configs = mutableListOf<ADMNotificationListenerConfig>()

    fun createNotificationModule(config: ADMNotificationListenerConfig, environment: Int) {
        configs.add(config)
    }

    companion object {
        private val instance = ShadowfaxADM()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
