/*
 * Wraps another notification listener and forwards a push only when it carries a parseable "meta"
 * payload that PushMessageDeduplicator has not already recorded. Messages with no meta entry, or
 * with meta that isn't valid JSON, are dropped silently.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter.INotificationListener
import org.json.JSONException
import org.json.JSONObject

class PushMetaNotificationListener(
    private val pushMessageListener: INotificationListener,
    context: Context,
) : INotificationListener {

    private val store = PushMessageDeduplicator.getInstance(context)

    @VisibleForTesting
    fun parseMetaPayload(message: RemoteMessage): JSONObject? = try {
        // The meta string is nested as {"meta": {...}}, the shape that isDuplicate and record both
        // receive.
        message.data["meta"]?.let {
            JSONObject().apply { put("meta", JSONObject(it)) }
        }
    } catch (e: JSONException) {
        null
    }

    override fun onNotificationReceived(message: RemoteMessage) {
        val metaJson = parseMetaPayload(message)
        if (metaJson != null && !store.isDuplicate(metaJson)) {
            store.record(metaJson)
            pushMessageListener.onNotificationReceived(message)
        }
    }
}
