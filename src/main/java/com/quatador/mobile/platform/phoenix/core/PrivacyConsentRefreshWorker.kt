/*
 * Reads the account list of the AuthManagerImpl singleton and keeps the active ones. Each is
 * passed through fidoHelper.validAccountOrNull before ConsentManager.fetchConsentRecord runs on
 * it.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import privacy.ConsentManager

/**
 * The periodic job that PrivacyConsentRefresher schedules: fetches the consent record of each
 * active account again.
 */
class PrivacyConsentRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val authManager = AuthManagerImpl.getInstance(applicationContext) as AuthManagerImpl
        val consentManager = ConsentManager.getInstanceChecked(applicationContext)
        // filter copies the active accounts into a new list before the loop starts.
        for (account in authManager.accounts.filter { it.isActive }) {
            consentManager.fetchConsentRecord(authManager.fidoHelper.validAccountOrNull(account))
        }
        // Reports success even when no account is active.
        return Result.success()
    }
}
