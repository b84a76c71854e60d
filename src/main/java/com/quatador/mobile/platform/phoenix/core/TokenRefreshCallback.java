/*
 * Handles the result of a token refresh for an AccountSession. On success it marks the session
 * valid, records the success time, stores tokens and any device secret, then notifies the queued
 * refresh callbacks. A -21 failure fetches fresh credentials and lets RefreshRetryListener report
 * the outcome; other codes fail the refresh directly.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

class TokenRefreshCallback implements AuthHelper.TokenCallback{
    final Context context;
    final String origin;
    final AccountSession accountSession;

    TokenRefreshCallback(AccountSession accountSession, Context context, String origin) {
        this.accountSession = accountSession;
        this.context = context;
        this.origin = origin;
    }

    @Override
    public void onFailure(final int errorCode) {
        if (errorCode == -21){
            // fetch new credentials, then report the refresh result
            accountSession.fetchCredentialsAndNotify(context, new RefreshRetryListener(this));
        } else {
            // Other codes fail the queued refresh callbacks without clearing the device-session
            // flag.
            accountSession.failRefreshToken(errorCode, origin, false);
        }
    }

    @Override
    public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {
        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

        accountSession.setDeviceSessionValid(true);
        // Epoch millis; refreshToken reads it to skip refreshes within the retry interval.
        accountSession.setLastSuccessRefreshTime(System.currentTimeMillis());

        accountSession.applyTokens(tokenResponse);

        if (!TextUtils.isEmpty(tokenResponse.deviceSecret)) {
            authManager.setAccountDeviceSecret(accountSession, tokenResponse.deviceSecret);
        }

        accountSession.succeedRefreshToken(origin);
    }
}
