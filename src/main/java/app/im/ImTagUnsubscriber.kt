package app.im

import app.debug.push.MessengerManager
import app.debug.push.ShadowFaxAuthInfo
import app.debug.push.SubscriptionTags
import app.extensions.launchInScope
import com.quatador.mobile.platform.phoenix.core.a2_2
import app.deferred.M_2

object ImTagUnsubscriber {
    fun unsubscribeIMTags(account: a2_2?) {
        val token = account?.b()
        // A null account, or a null result from b(), means no unsubscribe is sent.
        if (token != null) {
            M_2.b().launchInScope {
                MessengerManager.unsubscribe(
                    null,
                    SubscriptionTags(listOf("instantMessage_activity", "instantMessage_single")),
                    ShadowFaxAuthInfo.create(token, "yahoo"),
                )
            }
        }
    }
}
