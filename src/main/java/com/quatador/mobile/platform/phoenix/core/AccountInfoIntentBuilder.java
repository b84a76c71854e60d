package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/*
Builds an intent that opens AccountInfoActivity for a given account username.
 */

public class AccountInfoIntentBuilder {
    /**
     * Every build() call fills and returns this same Intent instance.
     */
    private Intent intent = new Intent();
    private String username;

    /*
     * create a AccountInfoIntentBuilder instance with the associated account username.
     */
    public AccountInfoIntentBuilder(@NonNull String username) {
        // Null or empty usernames are rejected here even though the parameter is marked @NonNull.
        if(TextUtils.isEmpty(username))
            throw new IllegalArgumentException("Username cannot be null or empty");
        this.username = username;
    }

    /*
     * return an intent with the passed in account username.
     */
    public @NonNull Intent build(@NonNull Context context) {
        intent.setClass(context, AccountInfoActivity.class);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core_account_user_name",  username);
        return intent;
    }
}
