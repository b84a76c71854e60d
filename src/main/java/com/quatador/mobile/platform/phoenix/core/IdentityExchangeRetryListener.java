/*
 * Links the credential fetch after a -21 exchange failure back to the exchange: on success it runs
 * the exchange again with retries off; on error it fails the queued exchange callbacks.
 */
package com.quatador.mobile.platform.phoenix.core;

class IdentityExchangeRetryListener implements SuccessCallback {

    final int errorCode;
    final IdentityExchangeCallback owner;

    IdentityExchangeRetryListener(IdentityExchangeCallback owner, int errorCode) {
        this.owner = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void onError(final int error) {
        // Reports the original exchange error, not the fetch's error.
        owner.accountSession.failExchange(errorCode, owner.analytics, false);
    }

    @Override
    public void onSuccess() {
        owner.accountSession.exchangeIdentityCredentials(owner.context, false, null);
    }
}
