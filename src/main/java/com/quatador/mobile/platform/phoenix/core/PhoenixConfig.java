/*
 * Answers feature flags and tuning values for the SDK from a JSON block that YConfig returns under
 * the SDK's package key. Every getter re-reads the "configuration" object through getConfiguration
 * on each call. A getter falls back to a fixed default when the block or its key is missing.
 * Per-app switches compare the host app's package name, ignoring case, against allow or deny
 * lists. One lazily created instance, holding the first caller's application context, is shared
 * across the process.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.YConfig;

import org.json.JSONArray;
import org.json.JSONObject;

class PhoenixConfig {
    private final Context appContext;
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile PhoenixConfig instance;


    private PhoenixConfig(Context applicationContext) {
        appContext = applicationContext;
    }

    @NonNull
    static PhoenixConfig getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (PhoenixConfig.class) {
                if (instance == null) {
                    // Only the first caller's application context is stored; contexts passed on
                    // later calls are ignored.
                    instance = new PhoenixConfig(context.getApplicationContext());
                }
            }
        }

        return instance;
    }


    private JSONObject getConfiguration() {
        JSONObject config = YConfig.getInstance(appContext).build().getJson("com.quatador.mobile.platform.phoenix");

        // A missing block and a block without "configuration" both give null, which every getter
        // treats as "use the default".
        return config != null ? config.optJSONObject("configuration") : null;
    }

    /**
     * Returns true when the app's package name appears in the named array, ignoring case. A
     * missing configuration or a missing array counts as not listed.
     */
    private boolean isPackageListed(String section) {
        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            return false;
        }

        JSONArray disabledApps = configuration.optJSONArray(section);
        if (disabledApps == null) {
            return false;
        }

        final String packageName = appContext.getPackageName();
        for (int i = 0; i < disabledApps.length(); i++) {

            String app = disabledApps.optString(i);
            if (packageName.equalsIgnoreCase(app)) {
                return true;
            }
        }

        return false;
    }

    private boolean isQrScanningEnabled() {
        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            return false;
        }

        // Unlike the deny lists, QR scanning uses an allow list: an app absent from
        // "qr_scanning_enabled_apps", or a missing list, has the feature off.
        JSONArray enabledApps = configuration.optJSONArray("qr_scanning_enabled_apps");
        if (enabledApps == null) {
            return false;
        }

        final String packageName = appContext.getPackageName();
        for (int i = 0; i < enabledApps.length(); i++) {

            String app = enabledApps.optString(i);
            if (packageName.equalsIgnoreCase(app)) {
                return true;
            }
        }

        return false;
    }

    float getCredentialsRefreshPercentage() {
        JSONObject config = getConfiguration();

        if (config == null) {
            return 0.1f; // default value
        }

        // remaining validity, in percentage
        int validity = config.optInt("app_credentials_remaining_valid_percentage_for_refresh", 10);

        // For example, a configured 25 gives 0.25, and the key's default of 10 gives 0.1, the same
        // as the null-config fallback.
        return validity / 100f; // convert percentage to a fraction
    }

    int getCredentialsRetryIntervalMillis() {
        JSONObject config = getConfiguration();

        if (config == null) {
            return 2500; // default value
        }

        // in milliseconds
        return config.optInt("app_credentials_retry_interval_in_milliseconds", 2500);
    }


    // auto sign-in dialog setting
    long getAutoSignInDialogDisplayMillis() {
        // The config value is in seconds and is multiplied by a long 1000, so 10 becomes 10000 ms
        // and large values do not overflow an int.
        JSONObject config = getConfiguration();

        if (config == null) {
            return 10 * 1000; // default value
        }

        // in milliseconds
        return config.optInt("auto_sign_in_dialog_display_time_in_seconds", 10) * 1000l;
    }

    // retry mechanism setting
    int getRetryColdDownTime() {
        JSONObject config = getConfiguration();

        if (config == null) {
            return 3600; // default value: 60 * 60 / (60 minutes)
        }

        return config.optInt("retryColdDownTime", 3600);
    }

    int getIdentityRefreshThresholdSeconds() {
        JSONObject config = getConfiguration();

        if (config == null) {
            return 5 * 60;
        }

        // The default of 5 * 60 is 300 seconds. It is used both when the block is missing and when
        // the key is absent.
        return config.optInt("identity_credentials_refresh_threshold_in_seconds", 5 * 60);
    }

    boolean isFeatureEnabled(ConfigFeature feature) {
        // UNDEFINED is the only constant without a case, so it reaches the final false.
        switch (feature) {
            case QR_SCANNING:
                return isQrScanningEnabled();
            case DCR_CLIENT_REGISTRATION:
            case DCR_CLIENT_ASSERTION:
            case APP_ATTESTATION_NONCE_ENABLED:
                return isEnabledForApp(feature);
            case USE_NEW_COMET_ENDPOINT:
                return isNewCometEndpointEnabled();
        }

        return false;
    }

    boolean isNewCometEndpointEnabled() {
        // Reads a top-level boolean rather than the "configuration" object. It defaults to true,
        // so the new endpoint is on unless the value is set to false.
        return YConfig.getInstance(appContext).build().getBoolean("use_new_comet_endpoint_android", true);
    }

    boolean isEnabledForApp(ConfigFeature config) {
        switch (config) {
            case DCR_CLIENT_ASSERTION:
                // Assertion depends on registration: an app listed in
                // "dcr_registration_disabled_apps" has assertion off even when it is not in
                // "dcr_assertion_disabled_apps".
                if (isPackageListed("dcr_registration_disabled_apps")) {
                    return false;
                }

                return !isPackageListed("dcr_assertion_disabled_apps");

            case DCR_CLIENT_REGISTRATION:
                return !isPackageListed("dcr_registration_disabled_apps");

            case APP_ATTESTATION_NONCE_ENABLED:
                return !isPackageListed("app_attestation_disabled_apps");
        }

        return false;
    }

    long getPrivacyConsentRefreshHours() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return 6; // default value: 6 hours
        }

        return config.optLong("privacy_consent_refresh_periodic_request_in_hours", 6);
    }

    void markMigrated() {
        // Writes the value "1" under the same key that getConfiguration reads its JSON block from.
        YConfig.getInstance(appContext).setProperty("com.quatador.mobile.platform.phoenix", "1");
    }

    enum ConfigFeature {
        QR_SCANNING,
        DCR_CLIENT_REGISTRATION,
        DCR_CLIENT_ASSERTION,
        APP_ATTESTATION_NONCE_ENABLED,
        USE_NEW_COMET_ENDPOINT,
        UNDEFINED
    }
}
