/*
 * Ties login prompting to an activity's lifecycle. Between onStart and onStop it listens on the
 * local broadcast manager for the trap action and opens the account-switch intent when that action
 * arrives. It also opens that intent once on every onStart. The activity is held weakly, so each
 * step does nothing once it has been collected.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.ref.WeakReference

@StabilityInferred(parameters = 0)
class AccountTrapReceiver(activity: Activity) : BroadcastReceiver(), DefaultLifecycleObserver {
    private val activityRef = WeakReference(activity)

    private fun launchLoginIntent() {
        // Builds the switch intent for the current active account; if the manager returns no
        // intent, nothing is started.
        activityRef.get()?.let { activity ->
            PhoenixAccountManager.getInstance(activity).createDefaultLoginIntent(activity)?.let {
                activity.startActivity(it)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if ("com.quatador.mobile.phoenix.trap" == intent.action) {
            launchLoginIntent()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activityRef.get()?.let { activity ->
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, IntentFilter("com.quatador.mobile.phoenix.trap"))
        }
        // Runs on each start regardless of any broadcast, so the login screen is launched every
        // time the activity becomes started.
        launchLoginIntent()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        activityRef.get()?.let { activity ->
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this)
        }
    }
}
