package com.quatador.mobile.platform.phoenix.core;

import android.accounts.AccountManager;

/**
 * A SecurityException from the AccountManager, rethrown with the failing manager.
 */
class AccountSecurityException extends SecurityException {
    final AccountManager accountManager;

    AccountSecurityException(SecurityException cause, AccountManager accountManager) {
        super(cause.getMessage(), cause);
        this.accountManager = accountManager;
    }
}
