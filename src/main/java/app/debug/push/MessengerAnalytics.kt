/*
 * Forwards push-notification analytics events to ShadowfaxAnalytics. When a RemoteMessage is given
 * it is turned into ShadowfaxMetaData; otherwise null metadata is sent. The received and engaged
 * events add a fixed content type of "text", and engaged also adds the action "open". The local
 * variants pass no RemoteMessage and tag the event with msg_type local. Permission status and
 * permission changes are passed straight through.
 */
package app.debug.push

import android.content.Context
import app.context.ContextHolder
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.ShadowfaxAnalytics
import com.quatador.mobile.shadowfax.ShadowfaxMetaData

object MessengerAnalytics {

    /**
     * Reports at start-up whether the app may post notifications.
     */
    fun initialize(context: Context) {
        logNotificationPermissionStatus(context)
    }

    fun logUserNotificationReceived(topic: String?,
                                    message: RemoteMessage?,
                                    optionalParams: Map<String, String> = emptyMap()) {

        // A null message still logs the event, only without metadata, so notifications built
        // locally can reuse this path.
        ShadowfaxAnalytics.logUserNotificationReceivedEvent(topic,
                if(message != null) ShadowfaxMetaData.from(message) else null,
                "text",
                optionalParams)
    }

    fun logNotificationEngaged(topic: String?,
                               message: RemoteMessage?,
                               optionalParams: Map<String, String>) {
        ShadowfaxAnalytics.logNotificationEngagedEvent(topic,
                if(message != null) ShadowfaxMetaData.from(message) else null,
                "text",
                "open",
                optionalParams)
    }

    fun logNotificationDiscarded(topic: String?,
                                 message: RemoteMessage?,
                                 errorType: String,
                                 optionalParams: Map<String, String> = emptyMap()) {
        ShadowfaxAnalytics.logNotificationDiscardedEvent(topic,
                if(message != null) ShadowfaxMetaData.from(message) else null,
                errorType,
                optionalParams)
    }

    /**
     * The default context comes from ContextHolder, so callers that have no Context at hand can
     * still report the permission status.
     */
    fun logNotificationPermissionStatus(context: Context = ContextHolder.context,
                                        optionalParams: Map<String, String> = emptyMap()) {
        ShadowfaxAnalytics.logNotificationPermissionStatus(context, optionalParams)
    }

    fun logNotificationPermissionChanged(enable: Boolean,
                                         msgTopic: String,
                                         optionalParams: Map<String, String> = emptyMap()) {
        ShadowfaxAnalytics.logNotificationPermissionChanged(enable, msgTopic, optionalParams)
    }

    /**
     * The local text is passed in the topic position, and the message is null.
     */
    fun logLocalReceived(message: String) {
        logUserNotificationReceived(message, null, defaultParams())
    }

    fun logLocalEngagement(message: String) {
        logNotificationEngaged(message, null, defaultParams())
    }

    /**
     * Builds a new single-entry map on each call, which marks the event as local instead of push.
     */
    private fun defaultParams() = mapOf("msg_type" to "local")
}
