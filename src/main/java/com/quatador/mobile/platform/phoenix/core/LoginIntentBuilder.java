/*
 * Sets up the shared sign-in builder with prompt "login", plus setters for the login hint, the
 * spec id, custom query parameters and a from-settings flag. getIntent keeps the base routing for
 * an inactive hinted account, the deeplink and the account picker. buildIntent always returns the
 * auth screen intent.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class LoginIntentBuilder extends SignInIntentBuilder {

    public LoginIntentBuilder() {
        super();
        prompt = "login";
    }

    @NonNull
    @Override
    public Intent getIntent(@NonNull Context context) {
        return super.getIntent(context);
    }

    Intent buildIntent(Context context) {
        return createIntent(context);
    }

    LoginIntentBuilder fromSettings() {
        // createIntent reads this flag and passes it as the launched-from-settings extra.
        launchedFromSettings = true;
        return this;
    }

    LoginIntentBuilder setCustomQueryParams(HashMap<String, String> someQueryParams) {
        // Stored by reference, so createIntent writes its own entries into the caller's map.
        customQueryParams = someQueryParams;
        return this;
    }

    @NonNull
    public LoginIntentBuilder setLoginHint(@NonNull String someLoginHint) {
        loginHint = someLoginHint;
        return this;
    }

    @NonNull
    public LoginIntentBuilder setSpecId(@NonNull String someSpecId) {
        specId = someSpecId;
        return this;
    }
}
