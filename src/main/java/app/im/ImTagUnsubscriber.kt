/*
 * Sends the two instant-message subscription tags, with auth info built from the account's access
 * token, to MessengerManager.registerInternal with null as the first argument. This runs in a
 * coroutine on MainScope; a null account or token skips it.
 */
package app.im

import app.debug.push.MessengerManager
import app.debug.push.ShadowFaxAuthInfo
import app.debug.push.SubscriptionTags
import app.extensions.launchSafely
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import kotlinx.coroutines.MainScope

object ImTagUnsubscriber {
    fun unsubscribeIMTags(account: PhoenixAccount?) {
        val token = account?.accessToken
        if (token != null) {
            MainScope().launchSafely {
                MessengerManager.registerInternal(
                    null,
                    SubscriptionTags(listOf("instantMessage_activity", "instantMessage_single")),
                    ShadowFaxAuthInfo.create(token, "yahoo"),
                )
            }
        }
    }
}
