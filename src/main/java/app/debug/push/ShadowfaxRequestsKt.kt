/*
 * Wraps the push module's callback-based calls as suspend functions. Each one builds a request,
 * passes it to the module with a callback, and resumes the coroutine with a success or failure
 * Result when the callback fires. Both subscription lookups, by association type and value or by
 * account token, go through one shared fetch helper. Subscribe and unsubscribe changes are batched
 * into a single request, and each tag change is also logged to analytics. None of these functions
 * has a timeout, so a callback that never fires leaves the caller suspended.
 */
package app.debug.push

import android.content.Context
import app.network.Environment2
import app.settings.SettingsHelper
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.GetSubscriptionRequest
import com.quatador.mobile.shadowfax.IRequestCallback
import com.quatador.mobile.shadowfax.RegisterRequest
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.SubscribeRequest
import com.quatador.mobile.shadowfax.Subscription
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationModule
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Errors come back as a Fail holding the module's error code and message, not as a thrown
 * exception, so callers branch on the result.
 */
suspend fun getAssociations(module: ShadowfaxFCMNotificationModule) = suspendCoroutine<Result<List<Association>>> {
    module.getAssociations(object : IRequestCallback.GetAssociationCallback {
        override fun onSuccess(result: List<Association>) {
            it.resume(Result.Success(result))
        }

        override fun onError(@IRequestCallback.RequestErrorCode errorCode: Int, errorMsg: String) {
            it.resume(Result.Fail(errorCode, errorMsg))
        }
    })
}

/**
 * Maps the saved API environment to a numeric id: Production gives 1 and Staging gives 2. The when
 * has no else branch, so any new environment value must be added here.
 */
fun getEnvironmentId(context: Context) = when (SettingsHelper(context.applicationContext).apiEnvironmentValue) {
    Environment2.Production -> 1
    Environment2.Staging -> 2
}

suspend fun getSubscriptionsForAssociation(module: ShadowfaxFCMNotificationModule, type: String?, value: String?): Result<List<Subscription>> {
    val builder = GetSubscriptionRequest.Builder()
    // If type or value is null or empty, no association filter is set and the request is built
    // without one.
    if (!type.isNullOrEmpty() && !value.isNullOrEmpty()) {
        builder.setAssociationWithTypeAndValue(type, value)
    }
    return fetchSubscriptions(module, builder.build())
}

suspend fun getSubscriptionsForToken(module: ShadowfaxFCMNotificationModule, authInfo: ShadowFaxAuthInfo): Result<List<Subscription>> {
    val builder = GetSubscriptionRequest.Builder()
    builder.setAssociationWithAccessToken(authInfo.accountNameSpace, authInfo.accountToken)
    return fetchSubscriptions(module, builder.build())
}

/**
 * Shared by both lookup functions so that success and error map to Result in the same way.
 */
private suspend fun fetchSubscriptions(module: ShadowfaxFCMNotificationModule, request: GetSubscriptionRequest) = suspendCoroutine<Result<List<Subscription>>> {
    module.getSubscriptions(request, object : IRequestCallback.IGetSubscriptionCallback {
        override fun onSuccess(result: List<Subscription>) {
            it.resume(Result.Success(result))
        }

        override fun onError(@IRequestCallback.RequestErrorCode errorCode: Int, errorMsg: String) {
            it.resume(Result.Fail(errorCode, errorMsg))
        }
    })
}

suspend fun manageSubscriptions(module: ShadowfaxFCMNotificationModule, subscribeTags: SubscriptionTags?, unsubscribeTags: SubscriptionTags?, authInfo: ShadowFaxAuthInfo?): Result<Unit> {
    val builder = SubscribeRequest.Builder()
    authInfo?.let { builder.setAccessTokenForAuth(it.accountNameSpace, it.accountToken) }
    // Display names are paired with tags by index. A missing or shorter display-name list gives
    // null for the extra tags, so three tags with one display name pass null for the second and
    // third.
    subscribeTags?.tagNames?.forEachIndexed { i, tag ->
        builder.addSubscribeTag(tag, subscribeTags.displayNames?.getOrNull(i))
        MessengerAnalytics.logNotificationPermissionChanged(true, tag)
    }
    // Unsubscribe tags take no display name.
    unsubscribeTags?.tagNames?.forEach { tag ->
        builder.addUnsubscribeTag(tag)
        MessengerAnalytics.logNotificationPermissionChanged(false, tag)
    }
    // The request is built only after every tag has been added.
    return suspendCoroutine {
        module.manageSubscriptions(builder.build(), RequestCallbackContinuation(it))
    }
}

suspend fun register(module: ShadowfaxFCMNotificationModule, request: RegisterRequest) = suspendCoroutine<Result<Unit>> {
    module.register(request, RequestCallbackContinuation(it))
}

suspend fun registerAppNotifications(module: ShadowfaxFCMNotificationModule, enable: Boolean) =
    register(module, RegisterRequest.Builder().enableAppNotification(enable).build())

/**
 * Suspends until the next token change for this key. The listener unregisters itself before
 * resuming, so a later change cannot resume the same continuation a second time.
 */
suspend fun awaitPushTokenChange(module: ShadowfaxFCMNotificationModule, key: String) =
    suspendCoroutine<Unit> {
        module.registerTokenChangeListener(key, object : Shadowfax.TokenChangeListener {
            override fun onTokenChange(pushToken: String) {
                module.unRegisterTokenChangeListener(key)
                it.resume(Unit)
            }
        })
    }
