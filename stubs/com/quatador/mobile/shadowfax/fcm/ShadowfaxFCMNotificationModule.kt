// Stand-in for the Shadowfax FCM push client (an outside SDK that no registry serves): only the
// members that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax.fcm

import android.content.Context
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.GetSubscriptionRequest
import com.quatador.mobile.shadowfax.IRequestCallback
import com.quatador.mobile.shadowfax.RegisterRequest
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.SubscribeRequest
import com.quatador.mobile.shadowfax.Subscription
import org.json.JSONObject

/**
 * Keeps the registration and the subscriptions in preferences, one file per environment. Subscriptions
 * are kept per association ("type:value"); those made without an account belong to this device.
 */
class ShadowfaxFCMNotificationModule internal constructor(
    context: Context,
    private val shadowfax: Shadowfax,
    val config: FCMNotificationListenerConfig,
    environment: Int,
) {
    private val prefs = context.getSharedPreferences("shadowfax_fcm_$environment", Context.MODE_PRIVATE)

    fun register(request: RegisterRequest, callback: IRequestCallback) {
        prefs.edit().putBoolean(KEY_APP_NOTIFICATION, request.appNotificationEnabled).apply()
        callback.onSuccess()
    }

    fun getAssociations(callback: IRequestCallback.GetAssociationCallback) {
        val associations = prefs.getStringSet(KEY_ASSOCIATIONS, emptySet())!!.map {
            Association(it.substringBefore(':'), it.substringAfter(':'))
        }
        callback.onSuccess(associations)
    }

    fun getSubscriptions(request: GetSubscriptionRequest, callback: IRequestCallback.IGetSubscriptionCallback) {
        val tags = readTags(request.associationKey ?: DEVICE)
        callback.onSuccess(tags.keys().asSequence().map { Subscription(it, tags.opt(it) as? String) }.toList())
    }

    @Synchronized
    fun manageSubscriptions(request: SubscribeRequest, callback: IRequestCallback) {
        val key = request.auth?.let { "${it.type}:${it.value}" } ?: DEVICE
        val tags = readTags(key)
        request.subscribeTags.forEach { (tag, displayName) -> tags.put(tag, displayName ?: JSONObject.NULL) }
        request.unsubscribeTags.forEach { tags.remove(it) }
        val editor = prefs.edit().putString(KEY_TAGS + key, tags.toString())
        if (key != DEVICE) {
            editor.putStringSet(KEY_ASSOCIATIONS, prefs.getStringSet(KEY_ASSOCIATIONS, emptySet())!! + key)
        }
        editor.apply()
        callback.onSuccess()
    }

    fun registerTokenChangeListener(key: String, listener: Shadowfax.TokenChangeListener) {
        shadowfax.registerTokenChangeListener(key, listener)
    }

    fun unRegisterTokenChangeListener(key: String) {
        shadowfax.unRegisterTokenChangeListener(key)
    }

    private fun readTags(key: String) = JSONObject(prefs.getString(KEY_TAGS + key, null) ?: "{}")

    private companion object {
        const val DEVICE = "device"
        const val KEY_APP_NOTIFICATION = "app_notification"
        const val KEY_ASSOCIATIONS = "associations"
        const val KEY_TAGS = "tags_"
    }
}
