/*
 * Holds device-level app-instance credentials in an in-memory JSON object loaded from an encrypted
 * preference, and exposes them through the account interfaces with most profile fields empty.
 * refreshToken checks the DCR client assertion feature and session validity, queues the caller's
 * callback, lets only one refresh run at a time via an atomic flag, answers at once when a refresh
 * succeeded within the retry interval, and otherwise calls AuthHelper and stores the returned
 * tokens. All queued callbacks are answered together by onRefreshSuccess or onRefreshFailure.
 */
package com.quatador.mobile.platform.phoenix.core;

import concurrency.ThreadPoolExecutorSingleton;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = android.os.Build.VERSION_CODES.M)
class TokenStore implements AccountInfo, PhoenixAccount {
    /**
     * True while a refresh is in flight; later callers only queue their callback and return.
     */
    @VisibleForTesting
    final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Guarded by synchronizing on the list itself; drained and cleared by both completion
     * handlers.
     */
    @VisibleForTesting
    final List<SuccessCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Values are stored as strings; getString returns an empty string for a missing key.
     */
    JSONObject sessionData;
    final Context context;

    TokenStore(@NonNull final Context context) {
        this.context = context;
        // A stored value that is not valid JSON falls back to an empty object instead of failing
        // construction.
        try {
            sessionData = loadSession();
        } catch (JSONException e) {
            sessionData = new JSONObject();
        }
    }

    /**
     * A missing flag counts as valid, so a fresh store can refresh; any stored value other than
     * true, ignoring case, blocks refreshing.
     */
    boolean isSessionValid() {
        String session_valid = getString("device_session_valid");
        if(TextUtils.isEmpty(session_valid))
            return true;
        return Boolean.parseBoolean(session_valid);
    }

    private JSONObject loadSession() throws JSONException {
        CryptoUtils cryptoUtils = CryptoUtils.INSTANCE;
        String storedSessionData = PhoenixHelper.PhoenixPrefs.getPhoenixString(context, "app_instance");
        storedSessionData = cryptoUtils.decrypt(context, storedSessionData);
        if(storedSessionData.isEmpty()) return new JSONObject();
        return new JSONObject(storedSessionData);
    }

    /**
     * True when the last successful refresh lies within the retry interval. Example: interval
     * 60000 ms and a refresh 20000 ms ago gives true; with no stored timestamp getLastRefreshTime
     * is 0, the difference is the whole epoch time and the result is false.
     */
    private boolean isRefreshDue(Context context) {
        return System.currentTimeMillis() - getLastRefreshTime() < PhoenixConfig.getInstance(context).getCredentialsRetryIntervalMillis();
    }

    @VisibleForTesting
    void onRefreshFailure(int status, String origin) {
        // The flag is cleared before callbacks run, so a callback may start a new refresh.
        refreshing.set(false);
        AnalyticsLogger.getInstance().logEvent("phnx_app_inst_refresh_token_failure", AnalyticsLogger.addOrigin(ErrorCodeMapper.addErrorInfo(null, status), origin));
        synchronized (pendingCallbacks) {
            for(SuccessCallback c : pendingCallbacks) {
                c.onError(status);
            }
            pendingCallbacks.clear();
        }
    }

    @VisibleForTesting
    void onRefreshSuccess(String origin) {
        refreshing.set(false);
        AnalyticsLogger.getInstance().logEvent("phnx_app_inst_refresh_token_success", AnalyticsLogger.addOrigin(null, origin));
        synchronized (pendingCallbacks) {
            for(SuccessCallback c : pendingCallbacks) {
                c.onSuccess();
            }
            pendingCallbacks.clear();
        }
    }

    void refreshToken(@NonNull final Context context, @Nullable final SuccessCallback callback, final String origin) {
        // Early errors are delivered on the thread pool rather than inline, -50 when the feature
        // is off and -21 for an invalid session; the callback is not queued in these cases.
        if (!(PhoenixConfig.getInstance(context)).isFeatureEnabled(PhoenixConfig.ConfigFeature.DCR_CLIENT_ASSERTION)) {
            if (callback != null) ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyNetworkError(callback));
            return;
        }

        if (!isSessionValid()) {
            if (callback != null) ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyInvalidSession(callback));
            return;
        }

        // Queued before the flag check, so a caller arriving during an in-flight refresh is
        // answered when that refresh ends.
        if (callback != null)
            synchronized (pendingCallbacks) { pendingCallbacks.add(callback); }

        if (refreshing.getAndSet(true)) return;

        // A recent success answers every queued callback at once, with no request.
        if (isRefreshDue(context)) {
            onRefreshSuccess(origin);
            return;
        }

        AnalyticsLogger.getInstance().logEvent("phnx_app_inst_refresh_token", AnalyticsLogger.addOrigin(null, origin));
        AuthSession authSession = new AuthSession(context);
        AuthHelper.refreshAccessToken(context, this, authSession, getStoredDeviceSecret(), new AuthHelper.TokenCallback() {
            @Override
            public void onFailure(int error) {
                onRefreshFailure(error, origin);
            }

            @Override
            public void onTokenReceived(@NonNull TokenResponse tokenResponse) {
                // New state is stored before notifying, so callbacks read the fresh tokens; an
                // empty device secret keeps the stored one.
                setSessionValid(true);
                setLastRefreshTime(System.currentTimeMillis());
                saveTokens(tokenResponse);
                if (!TextUtils.isEmpty(tokenResponse.deviceSecret))
                    setDeviceSecret(tokenResponse.deviceSecret);
                onRefreshSuccess(origin);
            }
        });
    }

    void refreshIfNeeded(Context context) {
        if (needsRefresh(context)) refresh(context, null);
    }

    /**
     * A missing or unparseable timestamp reads as 0.
     */
    public long getLastRefreshTime() {
        String value = getString("token_last_success_refresh_timestamp");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void notifyInvalidSession(SuccessCallback callback ) {
        callback.onError(-21);
    }

    private static void notifyNetworkError(SuccessCallback callback ) {
        callback.onError(-50);
    }
    /**
     * Compares the remaining seconds to a fraction of the credential lifetime. Example: duration
     * 3600 and percentage 0.25 refreshes once 900 seconds or fewer remain; a missing expiry reads
     * as 0, giving a negative remainder and so a refresh.
     */
    private boolean needsRefresh(Context context) {
        long expiresInSeconds = getExpiryTime() - (System.currentTimeMillis() / 1000);
        float refreshCutoff = PhoenixConfig.getInstance(context).getCredentialsRefreshPercentage();
        return expiresInSeconds <= getCredentialsExpiryDuration() * refreshCutoff;
    }

    long getCredentialsExpiryDuration() {
        String expiresInStr = getString("credentials_expiry_time_duration");
        try {
            return Long.parseLong(expiresInStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String getIdentityAccessToken() {
        return getString("identity_access_token");
    }

    String getStoredDeviceSecret() {
        return getString("device_secret");
    }

    void setAccessToken(String accessToken) {
        putValue("access_token", accessToken);
    }

    void setCookies(String cookies) {
        putValue("app_cookies", cookies);
    }

    void setLastRefreshTime(long time) {
        putValue("token_last_success_refresh_timestamp", String.valueOf(time));
    }

    void setCredentialsExpiry(String expiresIn) {
        // Stores both the absolute expiry from AccountUtils and the raw duration; needsRefresh
        // treats the first as epoch seconds.
        putValue("cred_expiry_epoch", AccountUtils.computeExpiryTimestamp(expiresIn));
        setCredentialsExpiryDuration(expiresIn);
    }

    void setCredentialsExpiryDuration(String expiresIn) {
        putValue("credentials_expiry_time_duration", expiresIn);
    }

    void setDeviceSecret(String deviceSecret) {
        putValue("device_secret", deviceSecret);
    }

    void setSessionValid(boolean sessionValid) {
        putValue("device_session_valid", Boolean.toString(sessionValid));
    }

    void setRefreshToken(String refreshToken) {
        putValue("refresh_token", refreshToken);
    }

    /**
     * Expiry is always overwritten; empty token or cookie fields leave the previous values in
     * place.
     */
    void saveTokens(@NonNull final TokenResponse response) {
        setCredentialsExpiry(response.expiresIn);
        if (!TextUtils.isEmpty(response.accessToken)) setAccessToken(response.accessToken);
        if (!TextUtils.isEmpty(response.refreshToken)) setRefreshToken(response.refreshToken);
        if (!TextUtils.isEmpty(response.cookies)) setCookies(response.cookies);
    }

    private String getString(String key) {
        return sessionData.optString(key, "");
    }

    private void putValue(String key, String value) {
        try {
            sessionData.put(key, value);
        } catch (JSONException e) {
            // Ignore
        }
    }

    @Nullable
    @Override
    public String getEmail() {
        return null;
    }

    @Nullable
    @Override
    public String getDisplayName() {
        return null;
    }

    @Nullable
    @Override
    public String getFamilyName() {
        return null;
    }

    @Nullable
    @Override
    public String getAvatarUrl() {
        return null;
    }

    /**
     * Returns null; the stored guid is read through getGuid2.
     */
    @Nullable
    @Override
    public String getGuid() {
        return null;
    }

    @Nullable
    @Override
    public String getGuid2() {
        return getString("guid");
    }

    @Nullable
    @Override
    public String getUsername2() {
        return null;
    }

    @Nullable
    @Override
    public String getAccessToken() {
        return getString("access_token");
    }

    @Nullable
    @Override
    public String getIdToken() {
        return getString("refresh_token");
    }

    @Nullable
    @Override
    public String getUsername() {
        return getString("id_token");
    }

    @Nullable
    @Override
    public String getTokenType() {
        return null;
    }

    @Nullable
    @Override
    public String getNickname() {
        return null;
    }

    @NonNull
    @Override
    public List<HttpCookie> getCookies() {
        String cookieStr = getString("app_cookies");
        return PhoenixHelper.CookieHelper.parseCookieList(cookieStr);
    }

    /**
     * Null rather than an empty map when no identity access token is stored.
     */
    @Nullable
    @Override
    public Map<String, String> getBearerHeaders() {
        String authString = getIdentityAccessToken();
        if (!TextUtils.isEmpty(authString)) {
            Map<String, String> bearerHeaders = new HashMap<>();
            bearerHeaders.put("Authorization", "Bearer " + authString);
            return bearerHeaders;
        }
        return null;
    }

    @Nullable
    @Override
    public String getCookieDomain() {
        return null;
    }

    /**
     * Reports active at all times, independent of token expiry.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public long getExpiryTime() {
        String expiresInStr = getString("cred_expiry_epoch");
        try {
            return Long.parseLong(expiresInStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null; refreshToken reads the secret through getStoredDeviceSecret instead.
     */
    @Nullable
    @Override
    public String getDeviceSecret() {
        return null;
    }

    /**
     * Logged with refresh_token as the origin.
     */
    @Override
    public void refresh(@NonNull final Context context, @Nullable final SuccessCallback callback) {
        refreshToken(context, callback, "refresh_token");
    }

    @Override
    public void signOut(@NonNull Context context, @Nullable LegacyCallback callback) {}
}
