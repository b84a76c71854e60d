package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class AccountUtils {
    /**
     * Reads from the preferences file named after the package; returns null when no username is
     * stored.
     */
    static String getStoredUsername(Context context) {
        String preferenceName = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getString("username", null);
    }

    /**
     * Retrieves the value for the current account
     *
     * @param context The application context
     * @return The current account in use or null if not set
     */
    static String getCurrentAccountName(Context context) {
        // Call through to the CurrentAccount function through reflection
        try {
            // If CurrentAccount or its get method cannot be found or called, null is returned, the
            // same as when nothing is set. The method must be static, since it is invoked with a
            // null receiver.
            Class<?> currentAccountClass = Class.forName("com.quatador.mobile.platform.phoenix.core.CurrentAccount");
            Method method = currentAccountClass.getMethod("get", Context.class);
            Object username = method.invoke(null, context);

            return (String) username;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Sets the input username as the current account.
     *
     * @param context  The context
     * @param username The username currently in use
     */
    static void setCurrentAccountName(Context context, String username) {
        // Call through to the CurrentAccount function through reflection
        try {
            Class<?> currentAccountClass = Class.forName("com.quatador.mobile.platform.phoenix.core.CurrentAccount");
            Method method = currentAccountClass.getMethod("set", Context.class, String.class);
            // Failures are swallowed, and the current account is then left unchanged.
            method.invoke(null, context, username);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    /*
     *  Get the application label of the current context
     */
    static CharSequence getAppLabel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        int stringId = info.labelRes;
        // labelRes 0 means the label is not a string resource.
        if (stringId == 0) {
            if (context.getPackageManager() == null) {
                return "";
            }

            // Attempt to get the label with the package manager when it is not defined in the string resource.
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            if (label != null) {
                return label;
            }
            return "";
        }

        try {
            return context.getString(stringId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    // Computes a timestamp based on the expires_in seconds
    @NonNull
    static String computeExpiryTimestamp(String expires_in) {
        // In seconds. With expires_in "3600" and now 1000 the result is "4600". A null or
        // non-numeric value gives now + 3600.
        long now = System.currentTimeMillis() / 1000;

        String expiryTimestamp;
        try {
            expiryTimestamp = String.valueOf(Long.parseLong(expires_in) + now);
        } catch (NumberFormatException ex) {
            // Set to one hour if no value can be computed
            expiryTimestamp = String.valueOf(now + 3600);
        }

        return expiryTimestamp;
    }

    static HashMap<String, String> getQueryParams(Uri uri) {
        HashMap<String, String> params = new HashMap<>();
        // Keys and values are decoded, and a repeated key keeps only its first value.
        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            params.put(key, value);
        }

        return params;
    }

    /**
     * Null display names sort first; otherwise case is ignored.
     */
    private static int compareByName(PhoenixAccount o1, PhoenixAccount o2) {
        if (o1.getDisplayName() == null && o2.getDisplayName() != null) {
            return -1;
        } else if (o1.getDisplayName() != null && o2.getDisplayName() == null) {
            return 1;
        } else if (o1.getDisplayName() == null && o2.getDisplayName() == null) {
            return 0;
        } else {
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }
    }

    static void sortAccounts(List<PhoenixAccount> accounts) {
        if (accounts == null) {
            return;
        }
        //  Sort the accounts by display name
        if (accounts.size() > 0) {
            // Sorts in place, so the list must be mutable.
            Collections.sort(accounts, AccountUtils::compareByName);
        }
    }
}
