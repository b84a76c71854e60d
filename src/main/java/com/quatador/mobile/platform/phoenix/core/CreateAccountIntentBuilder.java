/*
 * Sets up the shared sign-in builder with prompt "create", so the auth screen's query parameters
 * carry that prompt. buildIntent goes straight to createIntent and skips the account-picker
 * routing in getIntent.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class CreateAccountIntentBuilder extends SignInIntentBuilder {

    public CreateAccountIntentBuilder() {
        super();
        prompt = "create";
    }

    Intent buildIntent(Context context) {
        return createIntent(context);
    }

    CreateAccountIntentBuilder setCustomQueryParams(HashMap<String, String> customQueryParams) {
        // The map is kept by reference, so createIntent later adds its login_hint, specId and
        // prompt entries to this same map.
        this.customQueryParams = customQueryParams;
        return this;
    }

    /**
     * Sets the optional custom spec Id
     * @param specId spec Id
     * @return CreateAccountIntentBuilder instance
     */
    @NonNull
    public CreateAccountIntentBuilder setSpecId(@NonNull String specId) {
        this.specId = specId;
        return this;
    }
}
