package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Implementations must honour the null contracts below. Return an empty set rather than null when
 * there are no accounts.
 */
public interface AccountManager2 {

    /**
     * Retrieves the accounts.
     *
     * @return A non-null Set of accounts.
     */
    @NonNull
    Set<PhoenixAccount> getAccounts();

    /**
     * Retrieves an account by its ID.
     *
     * @return PhoenixAccount, or null
     */
    @Nullable
    PhoenixAccount getAccountById(@NonNull String accountId);

    /**
     * Creates an Intent to switch to a different account.
     *
     * @return An {@link Intent}, or null
     */
    @Nullable
    Intent getSwitchIntent(@NonNull Context context, @Nullable PhoenixAccount forwardingAccount);
}
