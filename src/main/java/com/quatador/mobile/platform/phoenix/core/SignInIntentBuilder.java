/*
 * Holds the sign-in options that the login and create-account builders set, and turns them into an
 * Intent. getIntent returns the auth screen through createIntent in three cases: the hinted
 * account is inactive, a stored authenticator deeplink names an account that is not active here,
 * or no accounts exist. Otherwise it returns the account picker, which carries only the spec id.
 * createIntent first requires an identity provider, a client id and a redirect URI on the auth
 * session. It then packs the hint, the spec id and the prompt into the custom query parameter map
 * as extras.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;

class SignInIntentBuilder {
    String specId;
    String loginHint;
    String phoneNumberHint;
    boolean launchedFromSettings;
    HashMap<String, String> customQueryParams;
    String prompt;
    /**
     * Once getIntent sets this to true it stays true, so later getIntent calls on the same builder
     * also skip the picker.
     */
    boolean skipAccountPicker = false;

    public Intent getIntent(@NonNull Context context) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        // An inactive account for the login hint goes straight to sign-in.
        if(!TextUtils.isEmpty(loginHint)) {
            PhoenixAccount account = authManager.getAccountById(loginHint);
            if(account != null && !account.isActive()) {
                return createIntent(context);
            }
        }
        // Example: take a stored deeplink with username=u and desktopSessionID=s. If u is an
        // active account here, the device callback worker is enqueued and the picker checks below
        // still apply. If u is not active here, the auth screen is returned. A deeplink missing
        // either parameter changes nothing.
        if (PhoenixHelper.PhoenixPrefs.getPhoenixPrefs(context).contains("app_authenticator_deeplink")) {
            String deeplink = PhoenixHelper.PhoenixPrefs.getPhoenixPrefs(context).getString(
                    "app_authenticator_deeplink", "");
            HashMap<String, String> queries = PhoenixUtils.parseQueryParameters(Uri.parse(deeplink));
            String username = queries.get("username");
            String desktopSessionId = queries.get("desktopSessionID");
            if (username != null && desktopSessionId != null) {
                PhoenixAccount account = authManager.getAccountByUsername(username);
                if (account != null && account.isActive()) {
                    AppAuthenticatorDeviceCallbackWorker.enqueue(context, username, desktopSessionId);
                } else {
                    // The deeplink's account isn't signed in here, so skip the account picker
                    skipAccountPicker = true;
                }
            }
        }
        if (skipAccountPicker || authManager.getAllAccounts().isEmpty()) { //if there's no account registered yet
            return createIntent(context);
        }

        //If we have atleast one account, launch AP.
        Intent intent = new Intent(context, AccountPickerActivity.class);
        // Only the spec id reaches the picker; the login hint and custom query parameters are not
        // put on this intent.
        if (!TextUtils.isEmpty(specId)) {
            intent.putExtra("specIdPassThrough", specId);
        }

        return intent;
    }

    void checkRequiredArgs(Context context) {
        // Throws IllegalArgumentException for the first of the three session values found empty,
        // in the order provider, client id, redirect URI.
        AuthSession authSession = new AuthSession(context);
        if (strings.StringUtils.isEmpty(authSession.getIdentityProvider())) {
            throw new IllegalArgumentException("Identity provider is missing");
        }

        if (strings.StringUtils.isEmpty(authSession.getClientId())) {
            throw new IllegalArgumentException("Client Id is missing");
        }

        if (strings.StringUtils.isEmpty(authSession.getRedirectUri())) {
            throw new IllegalArgumentException("Redirect Uri is missing");
        }
    }

    @NonNull
    Intent createIntent(Context context) {
        checkRequiredArgs(context);
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, AuthActivity.class);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData",  "app");
        // A builder's map is filled in place, so the caller's map gains these entries. A
        // login_hint, specId or prompt key the caller already set is overwritten.
        if (strings.StringUtils.isEmpty(customQueryParams)) {
            customQueryParams = new HashMap<>();
        }
        if (!TextUtils.isEmpty(loginHint)) {
            customQueryParams.put("login_hint", loginHint);
        }

        if (!TextUtils.isEmpty(specId)) {
            customQueryParams.put("specId", specId);
        }
        customQueryParams.put("prompt", prompt);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams", customQueryParams);
        intent.putExtra("com.quatador.mobile.platform.phoenix.corelaunched_sign_in_from_setting", launchedFromSettings);
        // The phone number hint extra is added only when the hint is non-empty.
        if(phoneNumberHint != null && !phoneNumberHint.isEmpty())
            intent.putExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint",phoneNumberHint);

        return intent;
    }
}
