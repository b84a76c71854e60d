package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import com.quatador.mobile.platform.phoenix.core.LoginIntentBuilder
import com.quatador.mobile.platform.phoenix.core.ManageAccountsIntentBuilder

/**
 * Shows nothing itself: it starts one phoenix screen for a result and hands the result to
 * [PhoenixAccountManager.onActivityResult]. A sign-in's result names the signed-in account under
 * "username", and that account becomes the current one.
 */
class PhoenixActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When re-created, the phoenix screen is already running and its result still comes here.
        if (savedInstanceState == null) {
            intent.getParcelableExtra<Intent>(EXTRA_INTENT)?.let {
                startActivityForResult(it, intent.getIntExtra(EXTRA_REQUEST_CODE, 0))
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            data?.getStringExtra("username")?.let { CurrentAccount.set(this, it) }
        }
        PhoenixAccountManager.getInstance(this).onActivityResult(requestCode, resultCode, this)
        finish()
    }

    companion object {
        private const val EXTRA_INTENT = "phoenix_intent"
        private const val EXTRA_REQUEST_CODE = "phoenix_request_code"

        /**
         * Signs in: the account picker when accounts exist, otherwise the sign-in page.
         */
        fun launchLogin(activity: Activity) {
            start(activity, LoginIntentBuilder().getIntent(activity), 100)
        }

        /**
         * Signs in as [userName]: an account whose session has expired goes straight to the
         * sign-in page for it, otherwise the account picker shows. Without a name it is a login.
         */
        fun switchAccount(context: Context, userName: String?) {
            val builder = LoginIntentBuilder()
            userName?.let { builder.setLoginHint(it) }
            start(context, builder.getIntent(context), 101)
        }

        /**
         * Opens the account list, where accounts are added or removed; it closes once one is added.
         */
        fun beginSignIn(activity: Activity) {
            start(activity, ManageAccountsIntentBuilder().dismissOnNewAccountAdded().build(activity), 102)
        }

        /**
         * Signs out of the app: no account is current any more.
         */
        fun endSignIn(activity: Activity) {
            PhoenixAccountManager.getInstance(activity).setAccount(activity, null)
        }

        /**
         * Runs the step that the active account still owes (a consent or an account trap), if any.
         */
        fun finishSignIn(activity: Activity) {
            PhoenixAccountManager.getInstance(activity).createDefaultLoginIntent(activity)?.let {
                start(activity, it, 103)
            }
        }

        private fun start(context: Context, target: Intent, requestCode: Int) {
            val intent = Intent(context, PhoenixActivity::class.java)
                .putExtra(EXTRA_INTENT, target)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
