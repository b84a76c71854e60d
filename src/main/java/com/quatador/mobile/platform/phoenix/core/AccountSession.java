/*
 * Keeps one Android account's sign-in state in AccountManager user data and runs the network flows
 * that renew it. Every getter and setter goes through getUserData and setUserData. Many keys are
 * prefixed with the app package by initStorageKeys, which must run before any session is built.
 * Token refresh, credential fetch and identity exchange each merge concurrent callers: a callback
 * is queued under its list's lock, an AtomicBoolean lets only the first caller start the request,
 * and the completion path clears the flag, notifies every queued callback and empties the list.
 * The device-session flag is checked first by the refresh, fetch, exchange and SSO flows, and
 * notifyFailure can set it false.
 */
package com.quatador.mobile.platform.phoenix.core;

import concurrency.ThreadPoolExecutorSingleton;

import privacy.ConsentManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

class AccountSession implements PhoenixAccount, AccountInfo {
    /**
     * 86400 seconds; refreshUserProfileIfStale compares seconds since the last profile fetch
     * against it.
     */
    private static final long SECONDS_PER_DAY = TimeUnit.HOURS.toSeconds(24);

    /**
     * Every accessor reads or writes user data of this account through this manager.
     */
    private AccountManager accountManager;
    private final Account account;

    /**
     * Claimed by the first refreshToken caller via getAndSet; later callers only queue their
     * callback until succeedRefreshToken or failRefreshToken resets it.
     */
    @VisibleForTesting
    final AtomicBoolean refreshInProgress = new AtomicBoolean(false);

    /**
     * Callbacks waiting on the refresh in flight. Access is guarded by synchronizing on the list
     * itself, and the list is emptied after each completion.
     */
    @VisibleForTesting
    final List<SuccessCallback> refreshCallbacks = new ArrayList<>();

    /**
     * Callbacks waiting on the fetchCredentials call in flight, guarded by the list's own monitor
     * like refreshCallbacks.
     */
    @VisibleForTesting
    final List<SuccessCallback> credentialCallbacks = new ArrayList<>();

    /**
     * Guards identity exchange. It is cleared by IdentityExchangeCallback on success, by
     * failExchange on failure, and by exchangeIdentityCredentials when the device session is
     * invalid.
     */
    final AtomicBoolean exchangeInProgress = new AtomicBoolean(false);
    /**
     * Guards fetchCredentials and is reset by both of its token callbacks.
     */
    final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    /**
     * Shared with IdentityExchangeCallback through getExchangeCallbacks, which synchronizes on
     * this same list object.
     */
    private final List<SuccessCallback> exchangeCallbacks = new ArrayList<>();

    /**
     * Storage keys filled by initStorageKeys. They stay null until it runs, so every accessor that
     * uses them depends on that call.
     */
    static String accessTokenKey;
    static String refreshTokenKey;
    static String appCookiesKey;
    static String credentialsExpiryKey;
    static String credentialsExpiryDurationKey;
    static String enabledKey;
    static String reauthorizeUserKey;
    static String reauthorizeMigrateFlagKey;
    static String appProtectedKey;
    static String delightEnabledKeyPrefix;
    static String accountLockEnabledKey;
    static String appLockEnabledKey;
    static String appLockTimeIntervalKey;
    static String appLockBackgroundTimeKey;
    static String securityParamsBackedUpKey;
    static String verifiedEmailsKey;
    static String verifiedPhoneNumbersKey;


    /**
     * Runs the legacy-key migrations on every construction. After the first run they find no
     * legacy values and see the migrate flag set, so they change nothing.
     */
    AccountSession(AccountManager accountManager, Account account) {
        this.account = account;
        this.accountManager = accountManager;
        loadStoredCredentials();
    }

    /**
     * All five notify*Failure helpers report the same -21 code. Each is used only where a flow
     * finds the device session invalid.
     */
    private static void notifyAsdkSignInFailure(SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void notifyFetchCredentialsFailure(SuccessCallback callback) {
        callback.onError(-21);
    }

    private void migrateReauthorizeUser() {
        String migrated = getUserData(reauthorizeMigrateFlagKey);
        if (migrated == null) {
            // Runs once: moves a legacy unprefixed reauthorize_user value to the prefixed key.
            setUserData(reauthorizeMigrateFlagKey, "true");
        } else {
            return;
        }

        // Copies the legacy value to reauthorizeUserKey, then writes null to the legacy key so it
        // is not copied again.
        if (getUserData("reauthorize_user") != null) {
            setReauthorizeUser(getUserData("reauthorize_user"));
            setUserData("reauthorize_user", null);
        }
    }

    // Moves tokens stored under the legacy unprefixed keys to the package-prefixed keys
    private void loadStoredCredentials() {
        String accessToken = getUserData("access_token");
        String refreshToken = getUserData("refresh_token");

        // The new key is written before the legacy key is cleared, so a failure between the two
        // steps still leaves the token under one key. Empty or null legacy values are left
        // untouched.
        if (!TextUtils.isEmpty(accessToken)) {
            // migrate existing token to new storage
            setAccessToken(accessToken);
            setUserData("access_token", null);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            // migrate existing token to new storage
            setRefreshToken(refreshToken);
            setUserData("refresh_token", null);
        }

        migrateReauthorizeUser();
    }

    /**
     * There is no exception handling here, unlike setUserData, so anything AccountManager throws
     * reaches the caller.
     */
    private String getUserData(String key) {
        return accountManager.getUserData(account, key);
    }

    /**
     * Example: package com.example.app gives accessTokenKey com.example.app_access_token and
     * enabledKey v2_com.example.app_enabled. The prefix keeps values written by different packages
     * apart in the same account's user data. Keys written as literals elsewhere in this class
     * carry no prefix.
     */
    static void initStorageKeys(@NonNull final Context context) {
        final String keyPrefix = context.getApplicationContext().getPackageName() + "_";

        accessTokenKey = keyPrefix + "access_token";
        refreshTokenKey = keyPrefix + "refresh_token";
        appCookiesKey = keyPrefix + "app_cookies";
        credentialsExpiryKey = keyPrefix + "credentials_expiry_time_epoch";
        credentialsExpiryDurationKey = keyPrefix + "credentials_expiry_time_duration";
        enabledKey = "v2_" + keyPrefix + "enabled";
        reauthorizeUserKey = keyPrefix + "reauthorize_user";
        reauthorizeMigrateFlagKey = keyPrefix + "reauthorize_user_migrate_flag";
        appProtectedKey = keyPrefix + "app_protected";
        delightEnabledKeyPrefix = keyPrefix + "enable_delight_for_type_";
        accountLockEnabledKey = keyPrefix + "is_account_lock_enabled";
        appLockEnabledKey = keyPrefix + "is_app_lock_enabled";
        appLockTimeIntervalKey = keyPrefix + "app_lock_time_interval";
        appLockBackgroundTimeKey = keyPrefix + "app_lock_background_time";
        securityParamsBackedUpKey = keyPrefix + "is_security_parameter_backedup";
        verifiedEmailsKey = keyPrefix + "verified_emails";
        verifiedPhoneNumbersKey = keyPrefix + "verified_phone_numbers";
    }

    /**
     * Example: with a 60000 ms retry interval and a last success 20000 ms ago, 20000 < 60000 gives
     * true, and refreshToken skips the network call. A missing timestamp reads as 0, so the
     * difference is the whole epoch time and the result is false.
     */
    private boolean isTokenStale(@NonNull Context context) {
        // true if the token was refreshed successfully within the configured retry interval
        return (System.currentTimeMillis() - getLastSuccessRefreshTime() < PhoenixConfig.getInstance(context).getCredentialsRetryIntervalMillis());
    }

    /**
     * A SecurityException is wrapped in AccountSecurityException. A RuntimeException caused by
     * DeadObjectException is only logged, so that write is dropped and the caller is not told. Any
     * other RuntimeException is rethrown.
     */
    private void setUserData(String key, String value) {
        try {
            accountManager.setUserData(account, key, value);
        } catch (final SecurityException securityException) {
            throw new AccountSecurityException(securityException, accountManager);
        } catch (final RuntimeException e) {
            if (UiUtils.hasCause(e, DeadObjectException.class)) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_dead_object_exception", "DeadObjectException in setUserData for key:" + key);
            } else {
                throw e;
            }
        }
    }

    static AccountManager getAccountManager(AccountSession session) {
        return session.accountManager;
    }

    private static void notifyExchangeFailure(SuccessCallback callback) {
        callback.onError(-21);
    }

    static Account getAccount(AccountSession session) {
        return session.account;
    }

    private static void notifyRefreshFailure(SuccessCallback callback) {
        callback.onError(-21);
    }

    /**
     * Returns the live list, not a copy, so callers synchronize on it as IdentityExchangeCallback
     * does.
     */
    static List<SuccessCallback> getExchangeCallbacks(AccountSession session) {
        return session.exchangeCallbacks;
    }

    private static void notifySsoFailure(SuccessCallback callback) {
        callback.onError(-21);
    }

    /**
     * Compares the seconds left against a fraction of the stored lifetime. Example: lifetime 3600
     * s, refresh percentage 0.25, expiry 800 s away: 800 <= 900, so the result is true. A missing
     * lifetime makes the threshold 0, so only an expired credential counts. A missing expiry reads
     * as 0, so the result is always true.
     */
    boolean isCredentialExpiringSoon(Context context) {
        long secondsRemaining = getExpiryTime() - System.currentTimeMillis() / 1000;
        float refreshPercentage = PhoenixConfig.getInstance(context).getCredentialsRefreshPercentage();
        return secondsRemaining <= (getCredentialsExpiryDuration() * refreshPercentage);
    }

    void setYid(final String yid) {
        setUserData("yid", yid);
    }

    void clearAccountTraps() {
        setUserData("account_traps", null);
    }

    /**
     * Exchanges this account's device secret and FSC cookie for an SSO token, then adds the result
     * as an account through AuthManagerImpl. Failures go through notifyFailure with logout on, so
     * they can mark the device session invalid.
     */
    void fetchSsoSession(@NonNull final Context context, @NonNull final SuccessCallback callback) {
        // The failure is posted to the thread pool, so the callback runs on a pool thread rather
        // than inside this call.
        if (!isDeviceSessionValid()) {
            // notify immediate failure on fetch ssoSession without valid device session.
            ThreadPoolExecutorSingleton.getInstance().execute(() -> notifySsoFailure(callback));
            return;
        }
        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        AuthHelper.exchangeForSsoToken(context, this, new AuthSession(context), getDeviceSecret2(), authManager.getFscCookieValue() , new AuthHelper.TokenCallback() {
            @Override
            public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {

                setDeviceSessionValid(true);

                final Map<String, String> credentials = new HashMap<>();
                credentials.put("cookies", tokenResponse.cookies);
                credentials.put("device_secret", tokenResponse.deviceSecret);
                credentials.put("expires_in", tokenResponse.expiresIn);
                credentials.put("add_account_flow", "add_account_by_sso");

                ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).addAccount(tokenResponse.idToken,
                        tokenResponse.accessToken, tokenResponse.refreshToken, credentials);
                callback.onSuccess();
            }

            @Override
            public void onFailure(final int errorCode) {
                notifyFailure(errorCode, callback, true);
            }
        });
    }

    void clearPendingNotif() {
        setUserData("account_pending_notif", null);
    }

    /**
     * Signs in to ASDK SSO and stores the returned V2 token and FS cookie.
     *
     * @param context  Application context.
     * @param callback SuccessCallback.
     */
    void signInToAsdkSso(@NonNull final Context context, @NonNull final SuccessCallback callback) {
        // Unlike fetchSsoSession, an exchange failure goes straight to the callback without
        // notifyFailure, so it never changes the device-session flag.
        if (!isDeviceSessionValid()) {
            ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyAsdkSignInFailure(callback));
            return;
        }

        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        final AnalyticsLogger analytics = AnalyticsLogger.getInstance();
        analytics.logEvent("phnx_to_asdk_sso_start", null);
        AuthHelper.exchangeForAsdkToken(context, this, new AuthSession(context), getDeviceSecret2(),
                new AuthHelper.TokenCallback() {
                    @Override
                    public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {
                        analytics.logEvent("phnx_to_asdk_sso_success", null);

                        // Stores the exchanged access token as the V2 token, then passes the FS
                        // cookie found in the response cookies to handleFscCookie.
                        setV2Token(tokenResponse.accessToken);

                        final String fscCookie = PhoenixHelper.CookieHelper.findCookieString(tokenResponse.cookies, "FS");
                        authManager.handleFscCookie(fscCookie, true);

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        analytics.logError("phnx_to_asdk_sso_failure", errorCode, null);
                        callback.onError(errorCode);
                    }
                });
    }

    /**
     * Overridable factory, so executeTask can be given a different task.
     */
    @VisibleForTesting
    DisassociatePushTask createRequestTask(final DisassociatePushTask.Callback2 callback) {
        return new DisassociatePushTask(callback);
    }

    /**
     * Same as fetchCredentials with notifyLogout true, so a failed fetch can mark the device
     * session invalid. TokenRefreshCallback uses it for its -21 retry.
     */
    void fetchCredentialsAndNotify(@NonNull final Context context, @NonNull final SuccessCallback fetchCredentialsCallback) {
        fetchCredentials(context, fetchCredentialsCallback, true);
    }

    /**
     * Adapts AuthCallback to the task's Callback2 and forwards each result unchanged.
     */
    @VisibleForTesting
    DisassociatePushTask.Callback2 wrapTaskCallback(final AuthCallback callback) {
        return new DisassociatePushTask.Callback2() {
            @Override
            public void onFailure(final int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        };
    }

    /**
     * The check time is epoch millis (see setAccountTraps). If none is stored, the check is due.
     * A non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    boolean isTrapCheckDue() {
        String checkTime = getAccountTrapsCheckTime();
        if (TextUtils.isEmpty(checkTime)) {
            return true;
        }
        long checkTimeMillis = Long.parseLong(checkTime);
        // Example: a stored value of 1000 with the time now at 1001 gives true. The check is due
        // only once the current time is strictly past the stored time.
        return System.currentTimeMillis() > checkTimeMillis;
    }

    /**
     * Merged like refreshToken: the first caller starts exchangeIdTokenForPhoenix and later
     * callers only queue. notifyLogout decides whether the failure path may clear the
     * device-session flag for the queued callbacks.
     */
    @VisibleForTesting
    void fetchCredentials(@NonNull final Context context, @NonNull final SuccessCallback callback, boolean notifyLogout) {
        if (!isDeviceSessionValid()) {
            ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyFetchCredentialsFailure(callback));
            return;
        }

        // The callback is queued before the in-progress check, so a caller arriving mid-request
        // still gets that request's result.
        if (callback != null) {
            synchronized (credentialCallbacks) {
                credentialCallbacks.add(callback);
            }
        }

        // getAndSet checks and claims the flag in one atomic step, so two threads cannot both
        // start the exchange.
        if (fetchInProgress.getAndSet(true)) {
            return;
        }

        AuthHelper.exchangeIdTokenForPhoenix(context, this, new AuthSession(context), getDeviceSecret2(),
                new AuthHelper.TokenCallback() {
                    @Override
                    public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {
                        // New tokens are stored before any callback runs, so the callbacks see the
                        // updated credentials.
                        onSignedInWithSharedCredentials(context, tokenResponse);

                        // The flag is cleared before notifying, so a call made after this point
                        // starts a new fetch instead of queueing behind the finished one.
                        fetchInProgress.set(false);

                        synchronized (credentialCallbacks) {
                            for (SuccessCallback callback : credentialCallbacks) {
                                callback.onSuccess();
                            }
                            credentialCallbacks.clear();
                        }
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        fetchInProgress.set(false);

                        synchronized (credentialCallbacks) {
                            // Each queued callback goes through notifyFailure, so with
                            // notifyLogout set the flag may be written false once per callback,
                            // with the same outcome.
                            for (SuccessCallback callback : credentialCallbacks) {
                                notifyFailure(errorCode, callback, notifyLogout);
                            }
                            credentialCallbacks.clear();
                        }
                    }
                });
    }

    /**
     * Builds an Authorization bearer header from the identity access token, plus the cookie
     * headers that CookieHeaderBuilder builds from getGuid2().
     */
    Map<String, String> getAuthHeaders(Context context) {
        Map<String, String> authHeaders = new HashMap<>();
        authHeaders.put("Authorization", "Bearer " + getIdentityAccessToken());
        authHeaders.putAll(PhoenixUtils.CookieHeaderBuilder.buildCookieHeaders(context, getGuid2()));
        return authHeaders;
    }

    /**
     * Applies a shared-credential sign-in in order: marks the session valid, stores tokens, saves
     * a non-empty device secret, registers the device and subscribes for notifications. The push
     * token check only logs; registration runs either way.
     */
    @VisibleForTesting
    void onSignedInWithSharedCredentials(final Context context, final TokenResponse tokenResponse) {
        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

        setDeviceSessionValid(true);

        applyTokens(tokenResponse);

        if (!TextUtils.isEmpty(tokenResponse.deviceSecret)) {
            authManager.setAccountDeviceSecret(this, tokenResponse.deviceSecret);
        }

        if (TextUtils.isEmpty(authManager.getPushToken())) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null_or_empty_Account_onSuccessfulSignInWithSharedCredentials", authManager.getPushToken());
        }

        authManager.registerDeviceForAccount(this, true);
        final INotificationManager notificationManager = authManager.notificationManager;
        if (notificationManager != null) {
            notificationManager.subscribe(this);
        }

        // Back up the security parameters if that hasn't been done yet.
        if (!isSecurityParamsBackedUp()) {
            AppLockManager appLockManager = AppLockManager.getInstance();
            setAccountLockEnabled(appLockManager.isAccountLockRequired(context));
            setAppLockEnabled(appLockManager.isAppLockRequired(context));
            setAppLockTimeInterval(appLockManager.getAppLockInterval(context));
            setAppLockBackgroundTime(appLockManager.getLastActiveTime(context));
            // The flag is written last, so if an earlier write throws, the backup is repeated on
            // the next sign-in.
            setSecurityParamsBackedUp(true);
        }

    }

    /**
     * The expiry is always written, even from an empty value. Tokens and cookies are overwritten
     * only when the response carries a non-empty value, so absent fields keep what was stored.
     */
    void applyTokens(@NonNull final TokenResponse tokenResponse) {
        setCredentialsExpiry(tokenResponse.expiresIn);

        if (!TextUtils.isEmpty(tokenResponse.accessToken)) {
            setAccessToken(tokenResponse.accessToken);
        }
        if (!TextUtils.isEmpty(tokenResponse.refreshToken)) {
            setRefreshToken(tokenResponse.refreshToken);
        }
        if (!TextUtils.isEmpty(tokenResponse.cookies)) {
            setAppCookies(tokenResponse.cookies);
        }
    }

    /**
     * Revokes the id token. On success, or on any error except PRECONDITION_REQUIRED, it clears
     * the access token, disables the account and recaches the accounts. A null context returns
     * without calling the callback.
     */
    void revokeAccess(final Context context, final CompletionCallback callback, final Boolean deleteAccount) {
        if (context == null) {
            return;
        }

        // A local class, so retryRevoke can hand this same listener back to revokeToken.
        class RevokeListener implements AuthHelper.AuthCallback {
            private void retryRevoke(final Context context) {
                AuthHelper.revokeToken(context, new AuthSession(context), getIdToken(), null, this, Boolean.TRUE);
            }

            @Override
            public void onError2(ErrorCode2 errorCode) {
                // PRECONDITION_REQUIRED gives the caller a retry action instead of completing.
                // Without a callback nobody can retry, so it completes like any other error.
                if (errorCode == ErrorCode2.PRECONDITION_REQUIRED && callback != null) {
                    final RevokeListener thiz = this;

                    callback.onPreconditionRequired(() -> thiz.retryRevoke(context));
                } else {
                    clearAndComplete();
                }
            }

            private void clearAndComplete() {
                setAccessToken(null);
                setEnabled(false);
                ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).cacheAccounts();

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onSuccess() {
                clearAndComplete();
            }
        }

        AuthHelper.revokeToken(context, new AuthSession(context), this.getIdToken(), null, new RevokeListener(), deleteAccount);
    }

    /**
     * Applies the language to ConsentManager when one is given, recaches the account list, then
     * completes.
     */
    @VisibleForTesting
    void removeAccountAndComplete(Context context, String language, @NonNull final CompletionCallback callback) {
        if (null != language) {
            ConsentManager.getInstance(context).setLanguage(language);
        }

        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).cacheAccounts();
        callback.onComplete();
    }

    /**
     * Stores the identity-exchange result: the absolute expiry from expiresIn, the session marked
     * valid, the identity token, cookies and tcrumb. Unlike applyTokens, each value is written
     * even when empty.
     */
    void applyIdentityResponse(@NonNull final TokenResponse tokenResponse) {
        setIdentityCredentialsExpiryTime(tokenResponse.expiresIn);
        setDeviceSessionValid(true);
        setIdentityAccessToken(tokenResponse.accessToken);
        setIdentityCookies(tokenResponse.cookies);
        setTcrumb(tokenResponse.tcrumb);
    }

    /**
     * A null callback gives the task a null Callback2 rather than a wrapper.
     */
    void executeTask(@NonNull final Context context, @Nullable final AuthCallback callback) {
        final DisassociatePushTask task = createRequestTask(callback != null ? wrapTaskCallback(callback) : null);
        task.execute(context, getGuid(), getAccountType());
    }

    /**
     * Starts a token refresh or joins one in flight. If a refresh succeeded within the retry
     * interval, success is reported without a network call. On an invalid session a null callback
     * gets nothing, not even an error.
     */
    void refreshToken(@NonNull final Context context, @Nullable final SuccessCallback callback, final String origin) {
        if (!isDeviceSessionValid()) {
            if (null != callback) {
                ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyRefreshFailure(callback));
            }

            return;
        }

        // The callback is queued before the flag is claimed, so callers during a refresh in flight
        // wait for its result.
        if (callback != null) {
            synchronized (refreshCallbacks) {
                refreshCallbacks.add(callback);
            }
        }

        if (refreshInProgress.getAndSet(true)) {
            return;
        }

        // This runs after the flag is claimed, so succeedRefreshToken resets it and notifies
        // everything queued so far.
        if (isTokenStale(context)) {
            succeedRefreshToken(origin);
            return;
        }

        AnalyticsLogger.getInstance().logEvent("phnx_refresh_token", AnalyticsLogger.addOrigin(null, origin));
        // TokenRefreshCallback finishes through succeedRefreshToken or failRefreshToken, both of
        // which reset refreshInProgress.
        AuthHelper.refreshAccessToken(context, this, new AuthSession(context), getDeviceSecret2(), new TokenRefreshCallback(this, context, origin));
    }

    /**
     * Unlike fetchCredentials, this is not merged and does not check the device session. On
     * success it stores the sign-in, enables the account and recaches. Failures leave the
     * device-session flag unchanged; -24 maps to NETWORK_ERROR and every other code to
     * GENERAL_ERROR.
     */
    void enableAccount(final Context context, final ResultCallback callback) {
        AuthHelper.exchangeIdTokenForPhoenix(context, this, new AuthSession(context), getDeviceSecret2(), new AuthHelper.TokenCallback() {
            @Override
            public void onTokenReceived(@NonNull final TokenResponse tokenResponse) {
                onSignedInWithSharedCredentials(context, tokenResponse);
                setEnabled(true);
                ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).cacheAccounts();

                AnalyticsLogger.getInstance().logEvent("phnx_manage_accounts_toggle_on_account_success", null);
                callback.onSuccess();
            }

            @Override
            public void onFailure(final int errorCode) {
                final Map<String, Object> errorInfo = ErrorCodeMapper.addErrorInfo(null, errorCode);
                AnalyticsLogger.getInstance().logEvent("phnx_manage_accounts_toggle_on_account_failure", errorInfo);

                if (errorCode == -24) {
                    callback.onFailure(ResultCallback.ErrorType.NETWORK_ERROR);
                } else {
                    callback.onFailure(ResultCallback.ErrorType.GENERAL_ERROR);
                }
            }
        });
    }

    /**
     * Refreshes with no callback, so nothing is queued, but it still starts a request if none is
     * running.
     */
    void refreshIfNeeded(final Context context) {
        if (isCredentialExpiringSoon(context)) {
            refresh(context, null);
        }
    }

    void setEnabled(boolean enabled) {
        setUserData(enabledKey, Boolean.toString(enabled));
    }

    /**
     * Like revokeAccess, but it also sends the device secret and deletes the Android account on
     * success or on any error except PRECONDITION_REQUIRED. The callback is required here, so
     * PRECONDITION_REQUIRED always offers a retry.
     */
    void removeAccount(final Context context, @NonNull final CompletionCallback callback) {
        if (context == null) {
            return;
        }

        class RemoveListener implements AuthHelper.AuthCallback {
            private void retryRemove(final Context context) {
                AuthHelper.revokeToken(context, new AuthSession(context), getIdToken(), getDeviceSecret2(), this, true);
            }

            @Override
            public void onError2(ErrorCode2 errorCode) {
                if (errorCode == ErrorCode2.PRECONDITION_REQUIRED) {
                    final RemoveListener thiz = this;

                    callback.onPreconditionRequired(() -> thiz.retryRemove(context));
                } else {
                    completeRemoval();
                }
            }

            private void completeRemoval() {
                // Read before removeAccountExplicitly, which deletes the account together with its
                // user data.
                String language = getGuid2();
                getAccountManager(AccountSession.this).removeAccountExplicitly(getAccount(AccountSession.this));
                removeAccountAndComplete(context, language, callback);
            }

            @Override
            public void onSuccess() {
                completeRemoval();
            }
        }

        AuthHelper.revokeToken(context, new AuthSession(context), this.getIdToken(), getDeviceSecret2(), new RemoveListener(), false);
    }

    /**
     * Each type has its own key: delightEnabledKeyPrefix followed by the type string.
     */
    void setDelightEnabledForType(final String type, final boolean enabled) {
        setUserData(delightEnabledKeyPrefix + type, String.valueOf(enabled));
    }

    void setAccessToken(String accessToken) {
        setUserData(accessTokenKey, accessToken);
    }

    void exchangeIdentity(@NonNull final Context context, @Nullable final SuccessCallback callback) {
        exchangeIdentityCredentials(context, true, callback);
    }

    /**
     * An empty or null trap list clears the stored traps. The next check time is saved either way,
     * so isTrapCheckDue waits until that time.
     */
    void setAccountTraps(final TrapConfig config) {
        final List<TrapConfig.Trap> traps = config.getTraps();

        if (traps == null || traps.isEmpty()) {
            clearAccountTraps();
        } else {
            setUserData("account_traps", config.toString());
        }
        setAccountTrapsCheckTime(config.getNextCheckTime().getTime());
    }

    /**
     * waitTime is in seconds and is compared with the seconds left on the identity credentials.
     * Example: expiry 30 s away, waitTime 60: 30 <= 60, so it exchanges and blocks the calling
     * thread until the exchange reports success or error. A missing expiry reads as 0 and always
     * triggers the exchange.
     */
    void waitForCredentials(final Context context, long waitTime) {
        final long secondsUntilNeeded = getIdentityCredentialsExpiryTime() - System.currentTimeMillis() / 1000;

        final ConditionVariable condition = new ConditionVariable();
        if (secondsUntilNeeded <= waitTime) {
            exchangeIdentity(context, new SuccessCallback() {
                @Override
                public void onError(int errorCode) {
                    condition.open();
                }

                @Override
                public void onSuccess() {
                    condition.open();
                }
            });

            // block() has no timeout; it returns only after one of the two callbacks opens the
            // condition.
            condition.block();
        }
    }

    void setAccountTrapsCheckTime(final long checkTime) {
        setUserData("account_traps_check_ts", String.valueOf(checkTime));
    }

    /**
     * When retryIfFailedWith401 is true, only the first caller starts an exchange. When it is
     * false, the in-progress check is skipped, so the retry from IdentityExchangeRetryListener can
     * run while the first attempt still holds the flag. The value is also passed on, so a failed
     * retry is not retried again.
     */
    void exchangeIdentityCredentials(@NonNull final Context context, final boolean retryIfFailedWith401, @Nullable final SuccessCallback callback) {
        if (!isDeviceSessionValid()) {
            // Releases the flag even though no exchange runs, so a retry that finds the session
            // invalid does not leave the flag set.
            exchangeInProgress.set(false);
            if (null != callback) {
                ThreadPoolExecutorSingleton.getInstance().execute(() -> notifyExchangeFailure(callback));
            }

            return;
        }

        // The callback is queued before the in-progress check, so late callers share the pending
        // exchange's result.
        if (callback != null) {
            synchronized (exchangeCallbacks) {
                exchangeCallbacks.add(callback);
            }
        }

        if (retryIfFailedWith401 && exchangeInProgress.getAndSet(true)) {
            return;
        }

        final AnalyticsLogger analytics = AnalyticsLogger.getInstance();
        analytics.logEvent("phnx_exchange_identity_credentials", null);

        AuthHelper.exchangeDeviceSecret(context, this, getDeviceSecret2(), new IdentityExchangeCallback(this, context, analytics, retryIfFailedWith401));
    }

    void setAppCookies(String appCookies) {
        setUserData(appCookiesKey, appCookies);
    }

    void runAccountRequest(@NonNull final Context context, final AccountListCallback callback) {
        final NavGroupsTask task = new NavGroupsTask(callback);
        task.execute(context, getGuid(), getAccountType());
    }

    void setAppLockBackgroundTime(long time) {
        setUserData(appLockBackgroundTimeKey, String.valueOf(time));
    }

    /**
     * On success it stores the fetch time in epoch seconds, then the profile fields, with names
     * converted to plain text. Nickname and brand are written only when present; the other fields
     * are overwritten even with null. A null callback is allowed.
     */
    void fetchUserProfile(@NonNull final Context context, final AuthCallback2 callback) {
        final FetchUserProfileTask task = new FetchUserProfileTask(
                new FetchUserProfileTask.Callback() {
                    @Override
                    public void onProfileFetched(@NonNull UserProfile profile) {
                        long timeInSecondsSinceEpoch = System.currentTimeMillis() / 1000;
                        setFetchUserProfileTime(timeInSecondsSinceEpoch);
                        setFullName(profile.getFullName());
                        setFirstName(profile.getFirstName());
                        setLastName(profile.getLastName());
                        if (!TextUtils.isEmpty(profile.getNickname())) {
                            setPendingNotif(profile.getNickname());
                        }
                        if (profile.getBrand() != null) {
                            setBrand(profile.getBrand());
                        }
                        setEmail(profile.getEmail());
                        setImageUri(profile.getImageUri());
                        setVerifiedEmails(profile.getVerifiedEmails());
                        setVerifiedPhoneNumbers(profile.getVerifiedPhoneNumbers());

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String errMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errMessage);
                        }
                    }
                });

        task.execute(context, getGuid(), getAccountType());
    }

    void setAppLockTimeInterval(long time) {
        setUserData(appLockTimeIntervalKey, String.valueOf(time));
    }

    void refreshUserProfileIfStale(Context context) {
        boolean isUsingShadowfax = ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).isUsingShadowfax();
        // Example: stored fetch time 1000 and now 88000 gives 87000 > 86400, so it fetches. A
        // profile never fetched reads as 0, so the elapsed time is the whole epoch and it fetches.
        long lastFetchTime = (System.currentTimeMillis() / 1000) - getFetchUserProfileTime();
        if (!isUsingShadowfax || lastFetchTime > SECONDS_PER_DAY) {
            // Refresh when not using shadowfax, or when the profile was fetched more than a day ago.
            fetchUserProfile(context, null);
        }
    }

    void setLastSuccessRefreshTime(long lastSuccessRefreshTime) {
        setUserData("account_app_token_last_success_refresh_timestamp", String.valueOf(lastSuccessRefreshTime));
    }

    /**
     * Unparseable JSON is deleted, so later calls return null without parsing it again.
     */
    TrapConfig getAccountTraps() {
        final String json = getUserData("account_traps");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return TrapConfig.parse(json);
        } catch (JSONException e) {
            clearAccountTraps();
            return null;
        }
    }

    void setBrand(String brand) {
        setUserData("brand", brand);
    }

    String getAccountTrapsCheckTime() {
        return getUserData("account_traps_check_ts");
    }

    /**
     * Stores both the absolute expiry from AccountUtils and the raw expires-in value, because
     * isCredentialExpiringSoon needs both.
     */
    void setCredentialsExpiry(String expiry) {
        setUserData(credentialsExpiryKey, AccountUtils.computeExpiryTimestamp(expiry));
        setCredentialsExpiryDuration(expiry);
    }

    String getAccountType() {
        return account.type;
    }

    void setCredentialsExpiryDuration(String expiry) {
        setUserData(credentialsExpiryDurationKey, expiry);
    }

    /**
     * Missing or non-numeric values read as 0; Long.parseLong throws NumberFormatException for
     * null as well.
     */
    long getAppLockBackgroundTime() {
        String appLockBackgroundTime = getUserData(appLockBackgroundTimeKey);
        try {
            return Long.parseLong(appLockBackgroundTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setDeviceSecret(String deviceSecret) {
        setUserData("device_secret", deviceSecret);
    }

    long getAppLockTimeInterval() {
        String appLockTimeInterval = getUserData(appLockTimeIntervalKey);
        try {
            return Long.parseLong(appLockTimeInterval);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setDeviceSessionValid(boolean isDeviceSessionValid) {
        final String validStr = Boolean.toString(isDeviceSessionValid);
        setUserData("device_session_valid", validStr);
    }

    /**
     * Epoch millis written by TokenRefreshCallback. It is 0 when absent, which makes isTokenStale
     * return false.
     */
    public long getLastSuccessRefreshTime() {
        String strLastRefreshTimestamp = getUserData("account_app_token_last_success_refresh_timestamp");
        try {
            return Long.parseLong(strLastRefreshTimestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setFullName(final String fullName) {
        setUserData("full_name", UiUtils.htmlToPlainText(fullName));
    }

    /**
     * 0 when absent, which drops the threshold in isCredentialExpiringSoon to 0.
     */
    long getCredentialsExpiryDuration() {
        String expiry = getUserData(credentialsExpiryDurationKey);
        try {
            return Long.parseLong(expiry);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setElsid(String elsid) {
        setUserData("elsid", elsid);
    }

    /**
     * Reads under the class lock, which every AccountSession instance shares.
     */
    String getDeviceSecret2() {
        synchronized (AccountSession.class) {
            return getUserData("device_secret");
        }
    }

    void setEmail(String email) {
        setUserData("email", email);
    }

    /**
     * Epoch seconds written by fetchUserProfile; 0 when never fetched.
     */
    long getFetchUserProfileTime() {
        String fetchUserProfileTime = getUserData("fetch_user_profile_time_epoch");
        try {
            return Long.parseLong(fetchUserProfileTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setEsid(String esid) {
        setUserData("esid", esid);
    }

    @Override
    public String getGuid2() {
        return getUserData("guid");
    }

    /**
     * Joins the stored app cookies into one header string through CookieHelper.
     */
    String getCookieHeader() {
        return PhoenixHelper.CookieHelper.cookiesToString(getCookies());
    }

    void setFetchUserProfileTime(long time) {
        setUserData("fetch_user_profile_time_epoch", String.valueOf(time));
    }

    @Override
    public String getAccessToken() {
        return getUserData(accessTokenKey);
    }

    String getIdentityAccessToken() {
        return getUserData("identity_access_token");
    }

    void setFirstName(final String firstName) {
        setUserData("first_name", UiUtils.htmlToPlainText(firstName));
    }

    @Override
    public String getGuid() {
        return getUserData("username");
    }

    List<HttpCookie> getIdentityCookies() {
        final String idCookies = getUserData("identity_cookies");

        return PhoenixHelper.CookieHelper.parseCookieList(idCookies);
    }

    void setGuid(String guid) {
        setUserData("guid", guid);
    }

    @Override
    public String getEmail() {
        return getUserData("elsid");
    }

    long getIdentityCredentialsExpiryTime() {
        String expiryTime = getUserData("identity_credentials_expiry_time_epoch");
        try {
            return Long.parseLong(expiryTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setIdToken(String idToken) {
        setUserData("id_token", idToken);
    }

    @Override
    public String getIdToken() {
        return getUserData(refreshTokenKey);
    }

    boolean isAppProtected() {
        return Boolean.parseBoolean(getUserData(appProtectedKey));
    }

    void setIdentityAccessToken(String identityAccessToken) {
        setUserData("identity_access_token", identityAccessToken);
    }

    /**
     * Two sessions are equal when both hold the same non-null value under guid; a null guid makes
     * a session equal only to itself. hashCode uses the same value, so the two stay consistent.
     */
    @Override
    public boolean equals(Object second) {
        if (this == second) {
            return true;
        }
        if (second == null || second.getClass() != this.getClass()) {
            return false;
        }

        final AccountSession accountObj = (AccountSession) second;
        final String guid = this.getGuid2();
        return guid != null && guid.equals(accountObj.getGuid2());
    }

    @Override
    public String getNickname() {
        return getUserData("full_name");
    }

    long getAccountLatestActiveTimestamp() {
        final String timestamp = getUserData("account_latest_active_timestamp");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setIdentityCookies(String identityCookies) {
        setUserData("identity_cookies", identityCookies);
    }

    /**
     * Returns null, not an empty map, when no identity access token is stored.
     */
    @Override
    public Map<String, String> getBearerHeaders() {
        if (!TextUtils.isEmpty(getIdentityAccessToken())) {
            Map<String, String> result = new HashMap<>();
            result.put("Authorization", "Bearer " + getIdentityAccessToken());
            return result;
        }
        return null;
    }

    String getAccountPendingNotif() {
        return getUserData("account_pending_notif");
    }

    void setIdentityCredentialsExpiryTime(String expiry) {
        setUserData("identity_credentials_expiry_time_epoch", AccountUtils.computeExpiryTimestamp(expiry));
    }

    @Override
    @NonNull
    public List<HttpCookie> getCookies() {
        final String cookieString = getUserData(appCookiesKey);

        return PhoenixHelper.CookieHelper.parseCookieList(cookieString);
    }

    @Override
    public String getUsername2() {
        return getUserData("image_uri");
    }

    String getTcrumb() {
        return getUserData("tcrumb");
    }

    void setImageUri(final String imageUri) {
        setUserData("image_uri", imageUri);
    }

    /**
     * A null guid hashes to 0 and logs phnx_empty_guid on every call.
     */
    @Override
    public int hashCode() {
        final String guid = getGuid2();
        if (guid == null) {
            AnalyticsLogger.getInstance().logEvent("phnx_empty_guid", null);
            return 0;
        }
        return guid.hashCode();
    }

    @Override
    public String getDisplayName() {
        return getUserData("first_name");
    }

    void setAccountLockEnabled(boolean accountLockEnabled) {
        setUserData(accountLockEnabledKey, String.valueOf(accountLockEnabled));
    }

    @Override
    public boolean isActive() {
        return isDeviceSessionValid();
    }

    @Override
    public String getDeviceSecret() {
        return getUserData("v2_t");
    }

    public String getYid() {
        return getUserData("yid");
    }

    void setAppLockEnabled(boolean appLockEnabled) {
        setUserData(appLockEnabledKey, String.valueOf(appLockEnabled));
    }

    @Override
    public String getAvatarUrl() {
        return getUserData("esid");
    }

    /**
     * Clears the flag first, then, under the list lock, fails every queued exchange callback with
     * the same code and empties the list.
     */
    void failExchange(int errorCode, AnalyticsLogger analytics, boolean notifyLogout) {
        exchangeInProgress.set(false);
        final Map<String, Object> errorInfo = ErrorCodeMapper.addErrorInfo(null, errorCode);
        analytics.logEvent("phnx_exchange_identity_credentials_failure", errorInfo);

        synchronized (exchangeCallbacks) {
            for (SuccessCallback callback : exchangeCallbacks) {
                notifyFailure(errorCode, callback, notifyLogout);
            }
            exchangeCallbacks.clear();
        }
    }

    /**
     * Boolean.toString takes a primitive, so a null argument throws NullPointerException on
     * unboxing.
     */
    void setAppProtected(Boolean isAppProtected) {
        setUserData(appProtectedKey, Boolean.toString(isAppProtected));
    }

    @Override
    public String getFamilyName() {
        return getUserData("brand");
    }

    /**
     * Writes the device-session flag false when notifyLogout is set and the code is neither -24
     * nor -25, then reports the code. Example: notifyLogout true with -21 clears the flag, -24
     * leaves it, and notifyLogout false never touches it. Once the flag is false, refresh, fetch,
     * exchange and SSO fail at once.
     */
    @VisibleForTesting
    void notifyFailure(final int errorCode, final SuccessCallback callback, boolean notifyLogout) {
        if (notifyLogout && (errorCode != -24) && (errorCode != -25))
            setDeviceSessionValid(false);
        callback.onError(errorCode);
    }

    void setSecurityParamsBackedUp(boolean securityParamsBackedUp) {
        setUserData(securityParamsBackedUpKey, String.valueOf(securityParamsBackedUp));
    }

    @Override
    public void signOut(@NonNull final Context context, @Nullable final LegacyCallback callback) {
        refreshToken(context, callback, "refresh_cookies");
    }

    /**
     * Resets the flag, logs with the origin, then fails all queued refresh callbacks and empties
     * the list.
     */
    @VisibleForTesting
    void failRefreshToken(int errorCode, final String origin, boolean notifyLogout) {
        refreshInProgress.set(false);
        AnalyticsLogger.getInstance().logEvent("phnx_refresh_token_failure", AnalyticsLogger.addOrigin(ErrorCodeMapper.addErrorInfo(null, errorCode), origin));

        synchronized (refreshCallbacks) {
            for (SuccessCallback callback : refreshCallbacks) {
                notifyFailure(errorCode, callback, notifyLogout);
            }
            refreshCallbacks.clear();
        }
    }

    void setIssuer(String issuer) {
        setUserData("issuer", issuer);
    }

    @Override
    public String getTokenType() {
        return getUserData("nickname");
    }

    /**
     * Also reached from refreshToken without a network call, and from RefreshRetryListener after a
     * credential fetch.
     */
    @VisibleForTesting
    void succeedRefreshToken(final String origin) {
        refreshInProgress.set(false);

        AnalyticsLogger.getInstance().logEvent("phnx_refresh_token_success", AnalyticsLogger.addOrigin(null, origin));

        synchronized (refreshCallbacks) {
            for (SuccessCallback callback : refreshCallbacks) {
                callback.onSuccess();
            }
            refreshCallbacks.clear();
        }
    }

    void setLastName(final String lastName) {
        setUserData("last_name", UiUtils.htmlToPlainText(lastName));
    }

    /**
     * Epoch seconds, compared with currentTimeMillis()/1000 in isCredentialExpiringSoon.
     */
    @Override
    public long getExpiryTime() {
        String expiryTime = getUserData(credentialsExpiryKey);
        try {
            return Long.parseLong(expiryTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setAccountLatestActiveTimestamp(long latestActiveTimestamp) {
        setUserData("account_latest_active_timestamp", String.valueOf(latestActiveTimestamp));
    }

    @Override
    public void refresh(@NonNull final Context context, @Nullable final SuccessCallback callback) {
        refreshToken(context, callback, "refresh_token");
    }

    boolean isAccountLockEnabled() {
        final String userData = getUserData(accountLockEnabledKey);

        /*
         * Default to locked if we don't know.
         */
        return TextUtils.isEmpty(userData) || Boolean.parseBoolean(userData);
    }

    void setPendingNotif(final String pendingNotif) {
        setUserData("nickname", UiUtils.htmlToPlainText(pendingNotif));
    }

    @Override
    public String getUsername() {
        return getUserData("id_token");
    }

    /**
     * A missing value parses to false, so app lock defaults off while account lock defaults on.
     */
    boolean isAppLockEnabled() {
        return Boolean.parseBoolean(getUserData(appLockEnabledKey));
    }

    void setPendingNotifText(String pendingNotif) {
        setUserData("account_pending_notif", pendingNotif);
    }

    @Override
    public String getCookieDomain() {
        return getUserData("email");
    }

    boolean isEnabled() {
        final String userData = getUserData(enabledKey);

        /*
         * Default to enabled if we don't know.
         */
        return TextUtils.isEmpty(userData) || Boolean.parseBoolean(userData);
    }

    void setV2Token(final String v2Token) {
        setUserData("v2_t", v2Token);
    }

    /**
     * Only a missing value defaults to enabled; an empty string parses to false, unlike isEnabled.
     */
    boolean isDelightEnabledForType(final String type) {
        final String userData = getUserData(delightEnabledKeyPrefix + type);

        /*
         * Default to enabled if we don't know.
         */
        return userData == null || Boolean.parseBoolean(userData);
    }

    void setReauthorizeUser(String reauthorizeUser) {
        setUserData(reauthorizeUserKey, reauthorizeUser);
    }

    boolean isDeviceSessionValid() {
        final String deviceSessionValid = getUserData("device_session_valid");
        // treated as valid unless explicitly stored as false
        return TextUtils.isEmpty(deviceSessionValid) || Boolean.parseBoolean(deviceSessionValid);
    }

    void setRefreshToken(String refreshToken) {
        setUserData(refreshTokenKey, refreshToken);
    }

    void setRegistrationTime(final String epochTime) {
        setUserData("registration_time_epoch", epochTime);
    }

    /**
     * Only null counts as absent; an empty stored string counts as a token.
     */
    boolean hasAccessToken() {
        return getAccessToken() != null;
    }

    void setTcrumb(String tcrumb) {
        setUserData("tcrumb", tcrumb);
    }

    /**
     * False until onSignedInWithSharedCredentials finishes its one-time backup.
     */
    boolean isSecurityParamsBackedUp() {
        return Boolean.parseBoolean(getUserData(securityParamsBackedUpKey));
    }

    void setUsername(final String username) {
        setUserData("username", username);
    }

    /**
     * Stores the list as one string joined by StringListJoiner.
     */
    void setVerifiedEmails(List<String> verifiedEmails) {
        final String emailString = PhoenixHelper.StringListJoiner.joinWithSeparator(verifiedEmails);
        setUserData(verifiedEmailsKey, emailString);
    }

    void setVerifiedPhoneNumbers(List<String> verifiedPhoneNumbers) {
        final String phoneString = PhoenixHelper.StringListJoiner.joinWithSeparator(verifiedPhoneNumbers);
        setUserData(verifiedPhoneNumbersKey, phoneString);
    }
}
