/*
 * Process-wide singleton over the auth library's account manager that resolves the current user,
 * keeps only active accounts and builds login and switch intents. A login starts in startLogin,
 * which stores an optional listener and launches PhoenixActivity. The result comes back through
 * onActivityResult, which calls syncAccount and then drops the listener. syncAccount compares the
 * active account with the last published AccountEvent, emits Logout and/or Login through LiveData
 * and notifies the listener. A nested refresher shares one in-flight cookie refresh between
 * callers and posts Idle state after a success.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.WorkerThread
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.activity.ActivityTracker
import app.context.ContextHolder
import auth.AccountProvider
import com.quatador.mobile.platform.phoenix.core.AuthManagerImpl
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import com.quatador.mobile.platform.phoenix.core.SuccessCallback
import com.quatador.mobile.platform.phoenix.core.AccountManager2
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

@StabilityInferred(parameters = 0)
class PhoenixAccountManager private constructor(context: Context) : AccountProvider {
    private val phoenixAccounts: AccountManager2

    private val cookieRefresher: CookieRefresher

    companion object {
        /**
         * Created lazily under the class lock by the first getInstance caller; later contexts are
         * ignored, and only the application context is kept.
         */
        private var instance: PhoenixAccountManager? = null

        @Synchronized
        fun getInstance(context: Context): PhoenixAccountManager {
            if (instance == null) {
                instance = PhoenixAccountManager(context)
            }
            return instance!!
        }
    }

    enum class SsoStatus {
        Started,
        Finished
    }

    interface LoginListener {
        fun onLoggedIn(userName: String)
        fun onCancel()
    }

    /**
     * Calls both optional callbacks in order with the same user name; cancellation is ignored.
     */
    class LoginCallback(
        private val firstCallback: ((userName: String) -> Unit)?,
        private val secondCallback: ((userName: String) -> Unit)?,
    ) : LoginListener {
        override fun onLoggedIn(userName: String) {
            firstCallback?.invoke(userName)
            secondCallback?.invoke(userName)
        }

        override fun onCancel() {}
    }


    init {
        val applicationContext = context.applicationContext
        phoenixAccounts = AuthManagerImpl.getInstance(context.applicationContext)

        // The lambda reads mutableAccountState only when a refresh succeeds, after construction
        // has finished, so it is set even though it is declared below this block; postValue lets
        // it run from the callback thread.
        cookieRefresher = CookieRefresher(applicationContext) {
            mutableAccountState.postValue(AccountState.Idle)
        }
    }

    override fun ensureLoggedIn(
        activity: Activity,
        onLoggedIn: ((userName: String) -> Unit)?,
        onLoggedInAlso: ((userName: String) -> Unit)?
    ) {
        // When already logged in only onLoggedIn runs; onLoggedInAlso is used only after a fresh
        // login.
        if (isLoggedIn(activity)) {
            getCurrentUserName(activity)?.let { onLoggedIn?.invoke(it) }
        } else {
            startLogin(activity, LoginCallback(
                onLoggedIn,
                onLoggedInAlso
            ))
        }
    }

    override fun getActiveAccount(context: Context): PhoenixAccount? {
        // Returns null when there is no current user name, no account with that id, or the account
        // is not active.
        return getCurrentUserName(context)?.let { phoenixAccounts.getAccountById(it) }?.let {
            it.takeIf { it.isActive }
        }
    }

    sealed class AccountEvent {
        data class Login(
            val newUserName: String,
        ) : AccountEvent()

        data class Logout(
            val willLoginWithNewUser: Boolean = false
        ) : AccountEvent()
    }

    sealed class AccountState {
        object Idle : AccountState()
    }

    private val mutableAccountEvents = MutableLiveData<AccountEvent>()
    private val accountEvents: LiveData<AccountEvent> = mutableAccountEvents

    private val mutableAccountState = MutableLiveData<AccountState>()
    private val accountState: LiveData<AccountState> = mutableAccountState

    private val mutableSsoStatus = MutableLiveData<SsoStatus>()
    private val ssoStatus: LiveData<SsoStatus> = mutableSsoStatus

    val accountStateLiveData: LiveData<AccountEvent> get() = accountEvents
    val ssoStatusLiveData: LiveData<SsoStatus> get() = ssoStatus

    /**
     * A null account set from the auth library becomes an empty set.
     */
    val allAccounts: Set<PhoenixAccount> get() = phoenixAccounts.accounts ?: emptySet()

    fun getCurrentUserName(context: Context): String? {
        return CurrentAccount.get(context)
    }

    fun needsCookieRefresh(): Boolean {
        return cookieRefresher.isNearExpiry()
    }

    /**
     * Create an intent to switch to another account
     *
     * @param context Application context to do auth
     * @param phoenixAccount current active phoenix account
     * @return an intent to launch
     */
    fun createLoginIntent(
        context: Context,
        phoenixAccount: PhoenixAccount?
    ): Intent? {
        return phoenixAccounts.getSwitchIntent(context, phoenixAccount)
    }

    /**
     * Creates the switch intent for the currently active account
     *
     * @param context Application context to do auth
     * @return an intent to launch
     */
    fun createDefaultLoginIntent(context: Context): Intent? {
        val account = getActiveAccount(context)
        return createLoginIntent(context, account)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, context: Context) {
        // Request 100 or 101 syncs only on RESULT_OK, while 102 and 103 sync whatever the result
        // code; sync is forced so events are published even if the account did not change.
        // Example: request 100 with RESULT_CANCELED calls onCancel, while request 104 with
        // RESULT_OK does neither.
        if ((resultCode == Activity.RESULT_OK || requestCode == 102 || requestCode == 103)) {
            when (requestCode) {
                100, 101, 102, 103 ->
                    syncAccount(context.applicationContext, true)
            }
        } else {
            loginCallback?.onCancel()
        }
        // Cleared after every result, so a stored listener serves at most one login attempt.
        clearLoginCallback()
    }

    fun isLoggedIn(context: Context): Boolean {
        return getActiveAccount(context) != null
    }

    fun onSsoAction(ssoAction: String) {
        val status = when (ssoAction) {
            "com.quatador.mobile.phoenix.accounts.sso.finished" -> SsoStatus.Finished
            "com.quatador.mobile.phoenix.accounts.sso.started" -> SsoStatus.Started
            else -> null
        }
        // Unknown actions are ignored; setting value directly requires the main thread.
        status ?: return
        mutableSsoStatus.value = status
    }

    @WorkerThread
    suspend fun refreshCookies() {
        cookieRefresher.refreshCookiesAsync()
    }

    fun beginSignIn(activity: Activity) {
        PhoenixActivity.beginSignIn(activity)
    }

    fun endSignIn(activity: Activity) {
        PhoenixActivity.endSignIn(activity)
    }

    fun finishSignIn(activity: Activity) {
        PhoenixActivity.finishSignIn(activity)
    }

    fun loginFromCurrentActivity() {
        ActivityTracker.activity?.let { loginFrom(it) }
    }

    fun loginFrom(activity: Activity) {
        startLogin(activity, null)
    }

    fun switchAccount(context: Context, userName: String?) {
        PhoenixActivity.switchAccount(context, userName)
    }

    fun setAccount(context: Context, userName: PhoenixAccount?) {
        setCurrentAccount(context, userName?.guid)
    }

    private var loginCallback: LoginListener? = null

    private fun clearLoginCallback() {
        loginCallback = null
    }

    private fun startLogin(activity: Activity, callback: LoginListener?) {
        // Any earlier listener is replaced; with a null callback, as from loginFrom, none remains.
        clearLoginCallback()
        if (callback != null) {
            loginCallback = callback
        }
        PhoenixActivity.launchLogin(activity)
    }

    /*
    Publishes login/logout events when the active account differs from the last event,
    or when a notification is forced.
     */
    private fun syncAccount(context: Context, forceNotify: Boolean) {
        val applicationContext = context.applicationContext
        // True only before the first event has been published. The first sync records the
        // current state and calls loginCallback only when an account is active.
        val isChangingAccount = mutableAccountEvents.value == null
        // Examples: last Login("a") with active guid "b" emits Logout(true), then Login("b"), and
        // notifies the listener; last Login("a") with no active account emits only Logout(false);
        // last Logout with active "b" emits only Login("b"); forced with "a" unchanged emits
        // Logout(true), then Login("a").
        val oldAccountUserName = mutableAccountEvents.value.let {
            when (it) {
                is AccountEvent.Login -> it.newUserName
                is AccountEvent.Logout -> null
                null -> null
            }
        }
        val activeAccount = getActiveAccount(applicationContext)
        val newAccountUserName = activeAccount?.guid

        if (isChangingAccount) {
            mutableAccountEvents.value = newAccountUserName?.let { AccountEvent.Login(it) } ?: AccountEvent.Logout()
            newAccountUserName?.let { loginCallback?.onLoggedIn(it) }
        } else if (oldAccountUserName != newAccountUserName || forceNotify) {
            if (oldAccountUserName != null) {
                // we're at the point that we had a different account than now
                // signing-out or signing-in different use is a possibility
                mutableAccountEvents.value =
                    AccountEvent.Logout(newAccountUserName != null)
            }
            if (newAccountUserName != null) {
                // now we have active user but maybe we never had in the past
                mutableAccountEvents.value = AccountEvent.Login(newAccountUserName)
                loginCallback?.onLoggedIn(newAccountUserName)
            }
        }
    }

    private fun setCurrentAccount(context: Context, userName: String?) {
        CurrentAccount.set(context, userName)
        // Not forced, so an event is published only when the active guid actually differs from the
        // last event.
        syncAccount(context, false)
    }

    private class CookieRefresher(
        private val appContext: Context,
        private val onRefreshed: (() -> Unit)?
    ) {
        companion object {
            /**
             * 180000 ms.
             */
            private val REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(3)
        }

        fun getCurrentAccount(): PhoenixAccount? {
            return getInstance(appContext).getActiveAccount(appContext)
        }

        private var pendingRefresh: CompletableDeferred<Unit>? = null

        fun isNearExpiry(): Boolean {
            val account = getCurrentAccount()
            // expiryTime is in seconds, hence the factor of 1000; for example, an expiry 100 s
            // away gives 100000 < 180000, so it is true, and an already past expiry is negative
            // and also true.
            return account != null && account.expiryTime * 1000 - System.currentTimeMillis() < REFRESH_INTERVAL
        }

        private fun complete(
            deferred: CompletableDeferred<Unit>,
            continuation: CancellableContinuation<Unit>,
            error: Throwable?
        ) {
            // The shared deferred is completed before resuming, so callers waiting on it are
            // released with Unit even when this refresh fails.
            deferred.complete(Unit)
            if (error == null) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(error)
            }
        }

        @WorkerThread
        suspend fun refreshCookiesAsync() {
            // A caller arriving while a refresh is in flight waits for it and returns without
            // starting a second one; it does not receive that refresh's error.
            pendingRefresh?.takeIf { it.isActive }?.let {
                it.await()
                return
            }
            pendingRefresh = CompletableDeferred()
            // Suspends until the account's refresh callback, or the no-account branch, resumes the
            // continuation.
            suspendCancellableCoroutine<Unit> { continuation ->
                val account = getCurrentAccount()
                if (account != null) {
                    account.refresh(ContextHolder.context, object : SuccessCallback {
                        override fun onError(errorCode: Int) {
                            pendingRefresh?.let {
                                complete(it, continuation, IllegalStateException("AccountCookieManager refreshCookies failed: $errorCode"))
                            }
                        }

                        override fun onSuccess() {
                            pendingRefresh?.let { complete(it, continuation, null) }
                            // Runs after the caller has been resumed and posts Idle account state.
                            onRefreshed?.invoke()
                        }
                    })
                } else {
                    // Without an active account the call fails at once with an
                    // IllegalStateException.
                    pendingRefresh?.let {
                        complete(it, continuation, IllegalStateException("AccountCookieManager refreshCookies failed: no login account"))
                    }
                }
            }
        }
    }
}
