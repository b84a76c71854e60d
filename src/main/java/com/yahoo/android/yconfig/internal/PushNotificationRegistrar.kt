/*
 * Registers a notification filter with the push library as soon as an instance is constructed. It
 * uses the ADM client when the device manufacturer matches the checked name, and the FCM client
 * otherwise. Both branches configure the same path and equality match. Each attaches only the
 * listener for the chosen service, so the other constructor listener goes unused.
 */
package com.yahoo.android.yconfig.internal

import android.content.Context
import android.os.Build
import com.quatador.mobile.shadowfax.adm.ADMNotificationListenerConfig
import com.quatador.mobile.shadowfax.adm.ShadowfaxADM
import com.quatador.mobile.shadowfax.adm.ShadowfaxADMNotificationFilter
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter

/**
 * PushNotificationRegistrar creates a Shadowfax notification Listener
 */
internal class PushNotificationRegistrar(
    private val mContext: Context,
    fcmListener: ShadowfaxFCMNotificationFilter.INotificationListener,
    admListener: ShadowfaxADMNotificationFilter.INotificationListener
) {
    companion object {
        /**
         * Held in the companion, so the manufacturer check runs once per process and is shared by
         * all instances.
         */
        private val isAmazon: Boolean = "Amazon".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    init {
        if (isAmazon) {
            val config = ADMNotificationListenerConfig.Builder()
                .addNotificationFilter(ShadowfaxADMNotificationFilter().apply {
                    this.withNextPath("YConfig")
                    this.withEqual("notification_trigger")
                    this.setNotificationListener(admListener)
                })
                .build()
            ShadowfaxADM.getInstance(mContext).createNotificationModule(config, 1)
        } else {
            // Mirrors the ADM branch step for step, so a change to the path or match value must be
            // made in both branches.
            val config = FCMNotificationListenerConfig.Builder()
                .addNotificationFilter(
                    ShadowfaxFCMNotificationFilter().apply {
                        this.withNextPath("YConfig")
                        this.withEqual("notification_trigger")
                        this.setNotificationListener(fcmListener)
                    }
                )
                .build()
            ShadowfaxFCM.getInstance(mContext).createNotificationModule(config, 1)
        }
    }

}
