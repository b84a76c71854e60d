/*
 * Ends a refresh that fell back to fetching credentials, reporting the fetch's outcome to every
 * queued refresh callback.
 */
package com.quatador.mobile.platform.phoenix.core;

class RefreshRetryListener implements SuccessCallback {
    final TokenRefreshCallback owner;

    RefreshRetryListener(TokenRefreshCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int errorCode) {
        // notifyLogout true, so the device-session flag may be cleared again for each refresh
        // callback.
        owner.accountSession.failRefreshToken(errorCode, owner.origin, true);
    }

    @Override
    public void onSuccess() {
        owner.accountSession.succeedRefreshToken(owner.origin);
    }
}
