package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

/**
 * The app's current account, kept as the account name under "username" in the preferences file
 * named after the package, where AccountUtils.getStoredUsername reads it.
 */
public class CurrentAccount {
    public static String get(Context context) {
        return AccountUtils.getStoredUsername(context);
    }

    public static void set(Context context, String username) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("username", username).apply();
    }
}
