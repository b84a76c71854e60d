/*
 * Re-selects the account manager's current account when an SSO flow finishes, then forwards every
 * received action, handled or not, to the account manager, sending a null action as an empty
 * string.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AccountChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            "com.quatador.mobile.phoenix.accounts.sso.started" -> {
            }
            "com.quatador.mobile.phoenix.account.set.changed" -> {
            }
            "com.quatador.mobile.phoenix.accounts.sso.finished" -> {
                val accountsManager = PhoenixAccountManager.getInstance(context)
                if (accountsManager.allAccounts.isEmpty()) {
                    accountsManager.setAccount(context, null)
                } else {
                    var activeAccount = accountsManager.getActiveAccount(context)
                    // A missing or no-longer-active stored account falls back to the first account
                    // flagged active; if none is, find returns null and the selection is cleared.
                    if (activeAccount?.isActive != true) {
                        activeAccount = accountsManager.allAccounts.find { it.isActive }
                    }
                    accountsManager.setAccount(context, activeAccount)
                }
            }
        }
        PhoenixAccountManager.getInstance(context).onSsoAction(intent.action ?: "")
    }
}
