/*
 * Picks out FCM messages whose type field equals announcement, shows each through MessengerManager
 * and then passes it to each listener in the list. init must run first, because appContext is a
 * lateinit set there and both the title lookup and showNotification read it. onRegistered reads
 * the three per-category settings and splits the categories into subscribe and unsubscribe tag
 * lists, keyed by localized topic titles. subscribe and unsubscribe later change one category at a
 * time.
 */
package app.debug.push

import android.content.Context
import android.content.Intent
import app.extensions.launchSafely
import app.reply.Payload
import app.res.ResourceIds
import app.settings.BusNotificationChannel
import app.settings.SettingsHelper
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.MainScope
import java.util.concurrent.CopyOnWriteArrayList

// Handles push messages of type "announcement" and the topic subscriptions for each category.
object MessageManager : BaseMessageManager() {

    private const val maxRetries = 3
    private const val timeoutMillis = 5000L
    private lateinit var appContext: Context
    /**
     * A copy-on-write list, so the loop in onMessageReceived sees a stable snapshot even if
     * listeners change during delivery.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Every notification shown here goes to this channel, whatever its category.
     */
    private val defaultChannel = BusNotificationChannel.MainChannel

    val instance get() = this

    // Set once onRegistered has been called.
    private var registered: Boolean = false

    /**
     * Each category maps to null, so the displayNames and aliases lists built from this hold one
     * null per topic.
     */
    private fun getChannelId(category: Category): String? {
        return when(category) {
            Category.Breaking -> null
            Category.Operation -> null
            Category.Debug -> null
        }
    }

    // Notification topic categories.
    enum class Category {
        Breaking,
        Operation,
        Debug
    }

    // Implement this interface to listen for notifications.
    interface Listener {
        fun onNotificationReceived(message: RemoteMessage)
    }

    /**
     * The notification is shown before any listener is called, so listeners run after display.
     */
    private fun onMessageReceived(message: RemoteMessage) {
        Log.debug("MessageManager", "receive message: ${message.data}")
        showNotification(message)
        for (listener in listeners) {
            listener.onNotificationReceived(message)
        }
    }

    private fun showNotification(message: RemoteMessage) {
        Log.debug("MessageManager", "message data" + message.data)
        Log.debug("MessageManager", "message type " + message.data["type"].toString())
        Log.debug("MessageManager", "message url " + message.data["url"].toString())
        Log.debug("MessageManager", "message title " + message.data["title"].toString())
        Log.debug("MessageManager", "message body " + message.data["body"].toString())
        val intent = Intent().also {
            it.putExtra("title", message.data["title"])
            it.putExtra("body", message.data["body"])
            it.putExtra("message", message)
            it.putExtra("type", message.data["type"])
            val url = message.data["url"]
            // Both null and empty urls are skipped, so receivers get no url extra rather than a
            // blank one.
            if (url.isNullOrEmpty().not()) {
                it.putExtra("url", url)
            }
        }
        val payload = Payload.TextPayload(
            message.data["title"],
            message.data["body"]
        )
        // The message's type value is passed on as the topicOrFlavor id.
        val notificationId = message.data["type"]
        MessengerManager.showNotification(
            message = payload,
            intent = intent,
            remoteMessage = message,
            topicOrFlavor = notificationId,
            channel = defaultChannel,
            context = appContext
        )
    }

    /**
     * Topic names are localized string resources, so they need the context from init.
     */
    private fun getTitle(category: Category): String {
        return when (category) {
            Category.Breaking -> appContext.getString(ResourceIds.pushTopicBreaking)
            Category.Operation -> appContext.getString(ResourceIds.pushTopicOperation)
            Category.Debug -> appContext.getString(ResourceIds.pushTopicDebug)
        }
    }

    override fun init(applicationContext: Context) {
        // Keeps the application context rather than the given one, so the singleton does not hold
        // on to an Activity.
        appContext = applicationContext.applicationContext
    }

    override fun onRegistered() {
        // The flag is set right away, before the coroutine below has read any settings.
        registered = true
        MainScope().launchSafely {
            val settings = SettingsHelper(appContext)

            val topics = mutableListOf<Category>()
            val disableTopics = mutableListOf<Category>()

            // Each category goes into exactly one of the two lists. For example, with only
            // Breaking enabled, topics is [Breaking] and disableTopics is [Operation, Debug].
            if (settings.isNotificationBreakingEnabled2()) {
                topics.add(Category.Breaking)
            } else {
                disableTopics.add(Category.Breaking)
            }

            if (settings.isNotificationOperationEnabled2()) {
                topics.add(Category.Operation)
            } else {
                disableTopics.add(Category.Operation)
            }

            if (settings.isNotificationDebugEnabled2()) {
                topics.add(Category.Debug)
            } else {
                disableTopics.add(Category.Debug)
            }

            // Tag names and display names are matched by index, one entry per category in the same
            // order.
            val tags = SubscriptionTags(
                tagNames = topics.map { getTitle(it) },
                displayNames = topics.map { getChannelId(it) })

            val disableTags = SubscriptionTags(
                tagNames = disableTopics.map { getTitle(it) },
                displayNames = disableTopics.map { getChannelId(it) })

            MessengerManager.registerInternal(tags, disableTags)
        }
    }

    override fun createNotificationFilter(): ShadowfaxFCMNotificationFilter {
        // The filter's listener sends each matching message into onMessageReceived.
        val notificationListener = ShadowfaxFCMNotificationFilter.INotificationListener {
            onMessageReceived(it)
        }
        return ShadowfaxFCMNotificationFilter().also {
            // Only messages whose type path equals announcement reach the listener.
            it.withNextPath("type").withEqual("announcement")
            it.setNotificationListener(notificationListener)
        }
    }

    suspend fun subscribe(category: Category): Result<Unit>? {
        // Subscribes the single category's title, with its null alias, and passes null as the
        // third argument.
        return MessengerManager.registerTopicPair(
            topics = listOf(getTitle(category)), aliases =
            listOf(getChannelId(category)), null
        )
    }

    suspend fun unsubscribe(category: Category): Result<Unit>? {
        // No tags to subscribe; only the category title is sent for removal, with no display
        // names.
        return MessengerManager.registerInternal(
            subTags = null,
            unSubTags = SubscriptionTags(listOf(getTitle(category)))
        )
    }
}
