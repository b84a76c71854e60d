/*
 * Produces an Intent aimed at the account key activity, which is looked up by class name at run
 * time, and adds the username as the "userName" extra. The constructor rejects a null or empty
 * username before any Intent is built, and build reports a missing activity class as a
 * configuration exception.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Builds the intent that launches the account key activity for the given user.
 */

public class AccountKeyIntentBuilder extends ActivityIntentBase {

    private Intent intent = new Intent();
    private String username;

    public AccountKeyIntentBuilder(@NonNull String username) {
        if(TextUtils.isEmpty(username))
            throw new IllegalArgumentException("Username cannot be null or empty");

        this.username = username;
    }

    @NonNull
    public Intent build(@NonNull Context context) {
        try {
            setTargetClass(context, intent, "com.quatador.mobile.platform.phoenix.core.AccountKeyActivity");
            intent.putExtra("userName", username);
        }
        catch(ClassNotFoundException e){
            // A ClassNotFoundException means the activity class is not on the classpath, so it is
            // reported as YAK_MODULE_MISSING.
            throw new PhoenixConfigException(PhoenixConfigException.ConfigErrorType.YAK_MODULE_MISSING,PhoenixConfigException.ReadMeSection.YAK_MODULE_SECTION);
        }
        return intent;
    }
}
