/*
 * Picks a current account automatically when none is set and shows the auto sign-in toast for it.
 * selectDefaultAccount chooses the most recently active account, stores its guid as the current
 * account name and raises promptPending. The prompt is shown right away only if requested and only
 * when the app has a suitable resumed activity. promptPending stays set until the dialog resumes,
 * so schedulePrompt can later retry from the stored account on the main thread.
 */
package com.quatador.mobile.platform.phoenix.core

import threading.MainThreadExecutor
import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicBoolean

object AutoSignInManager {
    val promptPending = AtomicBoolean()

    @JvmStatic
    @JvmName("selectDefaultAccountToLoginIfNeeded")
    fun selectDefaultAccount(context: Context, shouldShowPrompt: Boolean) {
        val existingCurrentAccountName = AccountUtils.getCurrentAccountName(context)
        // Nothing happens when the feature flag resource is off or a current account already
        // exists, so an existing choice is never replaced.
        if (context.isAutoSignInEnabled().not() || existingCurrentAccountName.isNullOrEmpty().not()) {
            return
        }
        val authManager = AuthManagerImpl.getInstance(context) as AuthManagerImpl
        // Keys are compared in order. The negated latest active timestamp puts newer accounts
        // first: timestamps 200 and 100 give -200 before -100. The nickname breaks ties, and a
        // null nickname ranks ahead.
        val activeAccounts = authManager.allAccounts
            .toList()
            .filter { it.isActive }
            .sortedWith(compareBy(SortByDescendingKey, SortByIdKey))

        val firstAccount = activeAccounts.firstOrNull()

        if (firstAccount != null) {
            AccountUtils.setCurrentAccountName(context, firstAccount.guid)
            AnalyticsLogger.getInstance().logEvent("phnx_auto_sign_in_current_account_set", null)

            // The flag is set before any attempt to show, so a prompt that cannot appear now stays
            // pending for schedulePrompt.
            promptPending.set(true)

            if (shouldShowPrompt) {
                maybeShowSignInPrompt(context, firstAccount)
            }
        }
    }

    private fun showSignInPrompt(appContext: Context, account: PhoenixAccount?) {
        account?.let { maybeShowSignInPrompt(appContext, it) }
    }
    private fun Context.isAutoSignInEnabled(): Boolean = resources.getBoolean(R.bool.phoenix_auto_sign_in_enabled)

    private fun canShowPrompt(activity: Activity): Boolean {
        val isNotShowInAppLockActivity = activity is AppLockActivity == false
        // A launching intent can opt out with the DEFER_SIGNIN_PROMPT extra, and the lock screen
        // activity never hosts the toast.
        val isNotDeferredPrompt = activity.intent.getBooleanExtra("DEFER_SIGNIN_PROMPT", false) == false
        return isNotShowInAppLockActivity && isNotDeferredPrompt
    }

    @JvmStatic
    fun maybeShowSignInPrompt(context: Context, account: PhoenixAccount) {
        val authManager = AuthManagerImpl.getInstance(context) as AuthManagerImpl
        val activity = authManager.activityTracker.activity
        // This needs a tracked top activity and a tracker that reports the app as resumed;
        // otherwise the call does nothing and the pending flag stays set.
        if (activity != null && canShowPrompt(activity) && authManager.trapManager.isResumed) {
            showSignInDialog(activity, account)
        }
    }


    @JvmStatic
    fun showSignInDialog(currentTopActivity: Activity, account: PhoenixAccount) {
        val dialogFragment = AutoSignInDialogFragment()
        dialogFragment.setArguments(
            Bundle().apply {
                putString("displayUsername", account.guid)
                putString("displayImageUri", account.username2)
            }
        )
        try {
            // Only FragmentActivity hosts can show the dialog; any other activity throws the cast
            // exception caught below, which just logs an event.
            val fragmentManager = (currentTopActivity as FragmentActivity).supportFragmentManager
            dialogFragment
                .showAutoDismiss(
                    fragmentManager,
                    "AutoSignInDialogFragment",
                    PhoenixConfig.getInstance(currentTopActivity).getAutoSignInDialogDisplayMillis()
                )
        } catch (ex: ClassCastException) {
            AnalyticsLogger.getInstance().logEvent("phnx_auto_sign_in_class_cast_error", null)
        }
    }

    @JvmName("schedulePromptIfNeeded")
    internal fun schedulePrompt(mAppContext: Context) {
        if (promptPending.get()) {
            val guid = AccountUtils.getStoredUsername(mAppContext)
            if (!guid.isNullOrEmpty()) {
                val account = AuthManagerImpl.getInstance(mAppContext).getAccountById(guid)
                MainThreadExecutor.post { showSignInPrompt(mAppContext, account) }
            }
        }
    }
}
