/*
 * Builds the Shadowfax FCM notification module from a list of message managers, registers it for
 * app notifications, and then calls onRegistered on each manager. registerMessengers must run
 * first. Until its IO coroutine assigns the module, every public suspend method returns null, and
 * registration and start-up do nothing. When registration fails, the code waits for a push-token
 * change and then posts a retry to the main thread, so retries are paced by token events.
 * showNotification points the intent at an activity, posts the notification through the channel
 * when permission allows, and logs whether it was received or discarded.
 */
package app.debug.push

import analytics.LaunchSource
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.extensions.launchSafely
import app.reply.Payload
import app.res.DrawableIds
import app.settings.BusNotificationChannel
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.Subscription
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationModule
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object MessengerManager {

    /**
     * Replaced as a whole by registerMessengers. startMessengers walks this list only after
     * registration has succeeded.
     */
    private var messengers = emptyList<BaseMessageManager>()

    /**
     * Set on an IO coroutine inside registerMessengers. The isInitialized checks guard every use
     * made before that point.
     */
    private lateinit var module: ShadowfaxFCMNotificationModule

    /**
     * When this is null, showNotification falls back to the SplashActivity under the app package.
     */
    private var activityClass : Class<*>? = null

    /**
     * Advances only after a notification is posted, and is used modulo 100 as both the
     * PendingIntent request code and the notification slot. For example, with a counter of 100 the
     * next notification reuses slot 0.
     */
    private var notificationId = 0

    /**
     * A single Runnable instance is reused, so each failed attempt posts the same retry task.
     */
    private val reRegisterRunnable = Runnable { reRegisterTask() }

    /**
     * Main-looper handler, so reRegisterTask runs on the main thread, and it then starts a fresh
     * IO coroutine.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private fun startMessengers() {
        if(!this::module.isInitialized) return
        for(messenger in messengers) {
            messenger.onRegistered()
        }
    }

    private fun registerModule() {
        if(!this::module.isInitialized) return
        // Captures the current module, so this attempt and its token wait use the same instance
        // even if the module is reassigned later.
        val registeringModule = module

        CoroutineScope(Dispatchers.IO).launchSafely({
            Log.error("MessengerManager", "register fail")
            Log.info("MessengerManager", it)
        }) {
            val result = registerAppNotifications(registeringModule, true)

            Log.debug("MessengerManager", "register shadowfax")

            when(result) {
                // Registration failed: wait for a push token, then try again
                is Result.Fail -> {
                    // Suspends until the push token changes and then schedules another
                    // registerModule. Each further failure repeats this wait.
                    awaitPushTokenChange(registeringModule, "getToken")
                    handler.post(reRegisterRunnable)
                }
                else -> {
                    // Any result that is not Fail counts as registered.
                    startMessengers()
                }
            }

        }
    }

    private fun reRegisterTask() {
        Log.debug("MessengerManager", "re-register")
        registerModule()
    }

    /**
     * Subscribes to the topics and aliases together in one request and unsubscribes nothing.
     */
    suspend fun registerTopicPair(topics: List<String>?,
                                  aliases: List<String?>?,
                                  shadowfaxAuthInfo: ShadowFaxAuthInfo?): Result<Unit>? {
        return registerInternal(SubscriptionTags(topics, aliases),
                null,
                shadowfaxAuthInfo)
    }

    suspend fun fetchAssociations(): Result<List<Association>>? {
        // Returning null tells callers that the module is not ready, which is different from a
        // Fail result.
        if(!this::module.isInitialized) return null

        return getAssociations(module)
    }

    suspend fun fetchSubscriptions(namespace: String?, idToken: String?): Result<List<Subscription>>? {
        if(!this::module.isInitialized) return null

        return getSubscriptionsForAssociation(module, namespace, idToken)
    }

    suspend fun fetchSubscriptionsFor(info: ShadowFaxAuthInfo): Result<List<Subscription>>? {
        if(!this::module.isInitialized) return null

        return getSubscriptionsForToken(module, info)
    }

    /**
     * Subscription and unsubscription tags go to the module in a single manageSubscriptions call.
     */
    suspend fun registerInternal(subTags: SubscriptionTags?,
                                 unSubTags: SubscriptionTags?,
                                 shadowfaxAuthInfo: ShadowFaxAuthInfo? = null): Result<Unit>? {
        if(!this::module.isInitialized) return null

        return manageSubscriptions(module, subTags, unSubTags, shadowfaxAuthInfo)
    }

    suspend fun registerTopics(tags: List<String>?,
                               shadowfaxAuthInfo: ShadowFaxAuthInfo?): Result<Unit>? {
        return registerInternal(SubscriptionTags(tags, null), null, shadowfaxAuthInfo)
    }

    fun registerMessengers(messengers: List<BaseMessageManager>, context: Context) {

        // Uses the application context, so the singleton does not keep an Activity alive.
        val appContext = context.applicationContext
        val shadowFaxFCM = ShadowfaxFCM.getInstance(appContext)

        // Stored before the module exists. The managers are started only once registration
        // succeeds.
        MessengerManager.messengers = messengers

        CoroutineScope(Dispatchers.IO).launchSafely {
            // Each manager is initialised and its filter added before build(). The module is
            // assigned and registration starts on the same coroutine, so registerModule sees the
            // module as initialized.
            FCMNotificationListenerConfig.Builder().apply {
                for(messenger in messengers) {
                    messenger.init(context.applicationContext)
                    addNotificationFilter(messenger.createNotificationFilter())
                }
                module = shadowFaxFCM.createNotificationModule(build(), getEnvironmentId(appContext))

                registerModule()
            }

        }
    }

    fun showNotification(message: Payload,
                         intent: Intent,
                         remoteMessage: RemoteMessage,
                         topicOrFlavor: String?,
                         channel: BusNotificationChannel,
                         context: Context) {

        val appContext = context.applicationContext
        val clz = activityClass

        if(clz != null) {
            intent.setClass(appContext, clz)
        } else {
            intent.setClassName(appContext, appContext.packageName + ".activities.SplashActivity")
        }

        // Launch-source extras are added only when there is a topic, so an empty topic opens the
        // app without them.
        if(!topicOrFlavor.isNullOrEmpty()) {
            intent.putExtra("com.quatador.mobile.analytics.session_type", LaunchSource.NOTIFICATION.toString())
            intent.putExtra("com.quatador.mobile.analytics.session_name", topicOrFlavor)
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that already has the same
        // slot. FLAG_IMMUTABLE stops the receiver from changing the intent.
        val pendingIntent = PendingIntent.getActivity(appContext, notificationId % 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
                        or PendingIntent.FLAG_IMMUTABLE)

        // Returns whether the notification was posted. The builder lambda is used only when
        // permission is granted.
        val hasPermission = channel.notifyIfPermitted(appContext, notificationId % 100) { builder ->
            builder.applyMessage(message)
            builder.setSmallIcon(DrawableIds.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
            builder.build()
        }

        // A discarded notification does not advance the counter, so the next one reuses the same
        // slot.
        if(hasPermission) {
            MessengerAnalytics.logUserNotificationReceived(message.secondaryText, remoteMessage)
            ++notificationId
        } else {
            MessengerAnalytics.logNotificationDiscarded(message.secondaryText, remoteMessage, "NoPermission:POST_NOTIFICATIONS")
        }
    }

    /**
     * Overrides the SplashActivity fallback for notifications shown after this call.
     */
    fun setActivityClass(clz: Class<out Activity>) {
        activityClass = clz
    }
}
