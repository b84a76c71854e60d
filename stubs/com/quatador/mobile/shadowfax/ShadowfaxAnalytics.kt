// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
// The events go to the log.
package com.quatador.mobile.shadowfax

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat

object ShadowfaxAnalytics {
    private const val TAG = "ShadowfaxAnalytics"

    fun logUserNotificationReceivedEvent(topic: String?, metaData: ShadowfaxMetaData?, type: String, params: Map<String, String>) {
        Log.i(TAG, "notification_received topic=$topic id=${metaData?.messageId} type=$type $params")
    }

    fun logNotificationEngagedEvent(topic: String?, metaData: ShadowfaxMetaData?, type: String, action: String, params: Map<String, String>) {
        Log.i(TAG, "notification_engaged topic=$topic id=${metaData?.messageId} type=$type action=$action $params")
    }

    fun logNotificationDiscardedEvent(topic: String?, metaData: ShadowfaxMetaData?, errorType: String, params: Map<String, String>) {
        Log.i(TAG, "notification_discarded topic=$topic id=${metaData?.messageId} error=$errorType $params")
    }

    fun logNotificationPermissionStatus(context: Context, params: Map<String, String>) {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        Log.i(TAG, "notification_permission enabled=$enabled $params")
    }

    fun logNotificationPermissionChanged(enable: Boolean, topic: String, params: Map<String, String>) {
        Log.i(TAG, "notification_permission_changed enable=$enable topic=$topic $params")
    }
}
