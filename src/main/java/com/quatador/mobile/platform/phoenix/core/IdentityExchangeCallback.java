/*
 * Handles the result of exchanging the device secret for identity credentials. On success it
 * clears the in-progress flag, stores the identity response, saves the device secret and notifies
 * every queued exchange callback. A -21 failure, when retries are allowed, fetches fresh
 * credentials and retries once through IdentityExchangeRetryListener. Every other failure goes to
 * failExchange.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import androidx.annotation.NonNull;

class IdentityExchangeCallback implements AuthHelper.TokenCallback {
    final Context context;
    final boolean retryIfFailedWith401;
    final AnalyticsLogger analytics;
    final AccountSession accountSession;

    IdentityExchangeCallback(AccountSession accountSession, Context context, AnalyticsLogger analytics, boolean retryIfFailedWith401) {
        this.accountSession = accountSession;
        this.context = context;
        this.analytics = analytics;
        this.retryIfFailedWith401 = retryIfFailedWith401;
    }

    @Override
    public void onFailure(final int errorCode) {
        // The retry's fetch passes notifyLogout false, so it cannot clear the device-session flag.
        if (retryIfFailedWith401) {
            if (errorCode == -21) {
                // fetch credentials, then retry the exchange once
                accountSession.fetchCredentials(context, new IdentityExchangeRetryListener(this, errorCode), false);
            } else {
                accountSession.failExchange(errorCode, analytics, false);
            }
        } else {
            accountSession.failExchange(errorCode, analytics, false);
        }
    }

    @Override
    public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

        // Cleared before notifying, so a caller arriving after this point starts a new exchange
        // instead of joining this finished one.
        accountSession.exchangeInProgress.set(false);

        analytics.logEvent("phnx_exchange_identity_credentials_success", null);

        accountSession.applyIdentityResponse(tokenResponse);
        authManager.setAccountDeviceSecret(accountSession, tokenResponse.deviceSecret);

        synchronized (AccountSession.getExchangeCallbacks(accountSession)) {
            for (SuccessCallback callback : AccountSession.getExchangeCallbacks(accountSession)) {
                callback.onSuccess();
            }
            AccountSession.getExchangeCallbacks(accountSession).clear();
        }
    }
}
