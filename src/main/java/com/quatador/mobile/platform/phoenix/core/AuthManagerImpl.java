/*
 * Manages the app's sign-in accounts on top of the Android AccountManager, using one process-wide
 * instance built from the application context. Tokens from a TokenResponse or a parsed id token go
 * through addAccount, which checks the single-use nonce, finds or creates the platform account,
 * writes the claims and credentials into an AccountSession, and then subscribes it for
 * notifications, caches the account list and applies the lock settings. Every account lookup
 * starts from getFilteredAccounts, which keeps only accounts of the configured type whose type
 * matches the preconditions prefix regex. Lock settings, the push token, device state and the FSC
 * cookie live in preferences that the other methods read. getSwitchIntent chooses between a
 * privacy trap, an account trap and an upsell dialog, and it can also start background fetches.
 */
package com.quatador.mobile.platform.phoenix.core;

import concurrency.ThreadPoolExecutorSingleton;
import strings.StringUtils;

import privacy.ConsentManager;
import privacy.PrivacyAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import cookies.CookieValueGenerator;

import com.google.android.gms.common.wrappers.InstantApps;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Only getInstance creates this class, so every caller shares the same context, account manager,
 * notification manager, pushToken and nonce.
 */
public class AuthManagerImpl implements AccountManager2 {
    /**
     * Alphabet of 62 letters and digits that generateNonce draws from.
     */
    private static final char[] ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * SecureRandom, so the sign-in nonce cannot be predicted from earlier values.
     */
    private static final Random random = new SecureRandom();
    private static final String TAG = "B0";

    @VisibleForTesting
    Context context;

    // nonce of the pending sign-in request; cleared once it has been verified
    String nonce;

    /**
     * Static, so it describes the process rather than one instance; the constructor sets it to
     * true only when an auth cookie exists and HttpCookie.hasExpired reports it expired.
     */
    static boolean cookieExpired = false;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile AccountManager2 instance = null;
    private final AppLifecycleObserver trapManager;
    private ActivityHolder activityTracker;
    /**
     * Read from a string resource in the constructor and passed to getAccountsByType and new
     * Account; an empty value is logged but not rejected.
     */
    private final String accountType;

    @VisibleForTesting
    AccountManager accountManager;
    @VisibleForTesting
    INotificationManager notificationManager;

    private TrapHelper fidoHelper;

    /**
     * Held only in memory; setPushToken also records the last non-null value in app prefs to
     * detect changes.
     */
    private String pushToken;

    /**
     * Work is ordered: storage keys and pref keys are initialised before anything reads prefs,
     * then lifecycle tracking and the notification manager are set up, and timing is logged last.
     */
    private AuthManagerImpl(Context context) {
        // Instant apps are rejected before any state is touched, so getInstance propagates the
        // exception and leaves instance null.
        if (InstantApps.isInstantApp(context)) {
            throw new UnsupportedOperationException("AuthManager is not supported in instant app context");
        }
        // The outer timer covers the whole constructor; the inner one measures only
        // initNotificationManager, and both go into the init-time event.
        AnalyticsLogger.ElapsedTimer timer = new AnalyticsLogger.ElapsedTimer("p_dur");
        final AnalyticsLogger.ElapsedTimer notifyInitTimer = new AnalyticsLogger.ElapsedTimer("p_notify_init_ms");

        timer.start();
        if (PhoenixUtils.AppSecurityChecks.isDebuggable(context)
                && context.getResources().getBoolean(BoolRes.debugPreconditionChecksEnabled)) {
            // validate the setup only in debuggable builds
            PhoenixPreconditions.INSTANCE.validate(context);
        }

        this.context = context;
        accountManager = AccountManager.get(context);
        accountType = context.getString(StringResourceIds.accountType);

        if (accountType == null || TextUtils.isEmpty(accountType)) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_type_not_found", "account_type not found with id: " + StringResourceIds.accountType);
        }

        AccountSession.initStorageKeys(context);
        PhoenixHelper.PhoenixPrefs.initKeys(context);

        // migrate the lock prefs on a high-priority background thread
        Thread t = new Thread() {
            @Override
            public void run() {
                PhoenixHelper.PhoenixPrefs.migrateLockPrefs(context);
            }
        };

        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        activityTracker = new ActivityHolder();

        ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(activityTracker));
        // Kept as a field because getSwitchIntent asks it via isResumed whether the app is in the
        // foreground before showing the upsell dialog.
        trapManager = new AppLifecycleObserver(context);
        trapManager.registerObserverOnMainThread();

        notifyInitTimer.start();
        initNotificationManager();
        notifyInitTimer.stop();

        final CookieValueGenerator gen = CookieValueGenerator.getInstance(context);
        gen.update(null);

        timer.stop();

        final Map<String, Object> data = new HashMap<>();
        data.put(notifyInitTimer.getName(), notifyInitTimer.getElapsedTime());
        data.put(timer.getName(), timer.getElapsedTime());

        // Debuggable builds log every init-time event; other builds go through sampled logging.
        if (PhoenixUtils.AppSecurityChecks.isDebuggable(this.context)) {
            AnalyticsLogger.getInstance().logEvent("phnx_auth_manager_init_time", data);
        } else {
            AnalyticsLogger.getInstance().logSampledEvent("phnx_auth_manager_init_time", data, 5);
        }

        HttpCookie authCookie = CookieValueGenerator.getInstance(this.context).getCookieData().authCookie;
        cookieExpired = authCookie != null && authCookie.hasExpired();
    }

    /**
     * Singleton constructor for AccountManager
     *
     * @param context - Application Context (passed in so that we can avoid instantiating an activity).
     *                When passing in, try to use Context.getApplicationContext();
     * @return AccountManager instance
     */
    public static @NonNull
    AccountManager2 getInstance(@NonNull Context context) {
        // First check without the lock keeps later calls cheap; the second check inside the lock
        // stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (AuthManagerImpl.class) {
                if (instance == null) {
                    // The application context is stored regardless of what was passed, so an
                    // Activity handed in here is never retained.
                    instance = new AuthManagerImpl(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Global fallback: account lock defaults to on when the pref was never written.
     */
    private boolean isAccountLockEnabledSetting(@NonNull Context context) {
        return PhoenixHelper.PhoenixPrefs.getPhoenixBoolean(context, "account_lock", true);
    }

    /**
     * Global fallback: app lock defaults to off when the pref was never written.
     */
    private boolean isAppLockEnabledSetting(@NonNull Context context) {
        return PhoenixHelper.PhoenixPrefs.getPhoenixBoolean(context, "app_lock", false);
    }

    /**
     * Global fallback interval defaults to RefreshInterval.ONE_MINUTE in milliseconds.
     */
    private long getAppLockInterval(@NonNull Context context) {
        return PhoenixHelper.PhoenixPrefs.getPhoenixLong(context, "app_lock_interval", RefreshInterval.ONE_MINUTE.getMillis());
    }

    /**
     * type is "privacy" or "account" at the call sites here; the account id is added only for a
     * non-null account, so a privacy trap may carry no account.
     */
    @Nullable
    private Intent buildTrapIntent(Context context, String type, Uri handlerUrl, PhoenixAccount account) {
        TrapActivity.IntentBuilder builder = new TrapActivity.IntentBuilder().setUrl(handlerUrl.toString());
        if (account != null) {
            builder.setAccountId(account.getGuid());
        }
        builder.setTrapType(type);

        return builder.build(context);
    }

    /**
     * Global fallback background timestamp; 0 means none was stored.
     */
    private long getAppBackgroundTime(@NonNull Context context) {
        return PhoenixHelper.PhoenixPrefs.getPhoenixLong(context, "app_background_time", 0);
    }

    /**
     * The stored value is a cookie header string; HttpCookie.parse splits it and only the first
     * cookie's value is returned. No valid stored cookie gives "".
     */
    String getFscCookieValue() {
        String cookieString = getFscCookie();
        if (!TextUtils.isEmpty(cookieString)) {
            List<HttpCookie> cookies = HttpCookie.parse(cookieString);
            HttpCookie cookie = cookies.get(0);
            return cookie.getValue();
        } else {
            return "";
        }
    }

    /**
     * True as soon as any filtered account reports isAppProtected; false when there are no
     * accounts.
     */
    boolean anyAccountFlagged() {
        for (PhoenixAccount account : getAllAccounts()) {
            if (((AccountSession) account).isAppProtected()) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    String getShadowfaxManagerClassName() {
        return "com.quatador.mobile.platform.phoenix.core.NotificationManagerShadowfax";
    }

    @VisibleForTesting
    String getCustomManagerClassName() {
        return "com.quatador.mobile.platform.phoenix.core.PhoenixCustomNotificationManager";
    }

    /**
     * Null and empty tokens are logged under separate event names so the two cases stay distinct;
     * the value is returned unchanged either way.
     */
    String getPushToken() {
        if (TextUtils.isEmpty(pushToken)) {
            if (pushToken == null) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null", pushToken);
            } else if (pushToken.length() == 0) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_empty", pushToken);
            }
        }
        return this.pushToken;
    }

    /**
     * The first account with a non-zero interval wins, in getFilteredAccounts order; with no
     * accounts or all zeros the global pref is used.
     */
    long getAccountAppLockInterval(@NonNull Context context) {
        for (PhoenixAccount account : getAllAccounts()) {
            AccountSession session = (AccountSession) account;
            if (session.getAppLockTimeInterval() != 0) {
                return session.getAppLockTimeInterval();
            }
        }
        return getAppLockInterval(context);
    }

    /**
     * Created lazily on first use and reused afterwards; there is no locking, so two threads
     * calling at once could each build one.
     */
    TrapHelper getFidoHelper() {
        if (fidoHelper == null) {
            fidoHelper = new TrapHelper();
        }
        return fidoHelper;
    }

    /**
     * Tries the Shadowfax manager first and falls back to the custom manager only when that
     * returns null. If both are missing, notificationManager stays null, which is why callers
     * check it before use.
     */
    @VisibleForTesting
    void initNotificationManager() {
        notificationManager = createShadowfaxManager();
        if (notificationManager != null) {
            try {
                // Reflection is used because the Shadowfax class may be absent at runtime; any
                // reflection failure is swallowed and the created manager is kept without a
                // listener.
                Class<?> nmClass = Class.forName(getShadowfaxManagerClassName());
                Method setPushListener = nmClass.getMethod("registerPushTokenChangeListener", AuthManagerImpl.class);
                // Registers this instance so the manager can report new push tokens, which reach
                // setPushToken.
                setPushListener.invoke(notificationManager, AuthManagerImpl.this);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exception) {
                //  ignored, might be using a custom notification manager
            }
        } else {
            notificationManager = createCustomNotificationManager();
        }
    }

    /**
     * Gates the FSC cookie handling in handleFscCookie; the comparison is exact on the configured
     * account type.
     */
    boolean isYahooAccountType() {
        return "com.yahoo.mobile.client.share.account".equals(accountType);
    }

    /**
     * Account lock counts as enabled only if no account has turned it off; one disabled account
     * makes the result false without consulting the global pref.
     */
    boolean isAccountLockEnabled(@NonNull Context context) {
        for (PhoenixAccount account : getAllAccounts()) {
            if (!((AccountSession) account).isAccountLockEnabled()) {
                return false;
            }
        }
        return isAccountLockEnabledSetting(context);
    }

    /**
     * The reverse rule from isAccountLockEnabled: one account with app lock on makes it true, and
     * otherwise the global pref (default off) decides.
     */
    boolean isAppLockEnabled(@NonNull Context context) {
        for (PhoenixAccount account : getAllAccounts()) {
            if (((AccountSession) account).isAppLockEnabled()) {
                return true;
            }
        }
        return isAppLockEnabledSetting(context);
    }

    /**
     * Compares the current device state with the stored snapshot, writes back whatever changed,
     * and returns true if any write happened. registerDeviceForAccounts re-registers devices only
     * on true.
     */
    @VisibleForTesting
    boolean refreshDeviceState(Context context) {
        boolean updated = false;

        // Determine OS version; update SDK & register device if needed
        long version = Build.VERSION.SDK_INT;
        long prevVersion = PhoenixHelper.PhoenixPrefs.getPhoenixLong(context, "android_system_version", 0);

        String prevPhoenixVer = PhoenixHelper.PhoenixPrefs.getPhoenixString(context, "phoenix_version");

        // update device name (if it has changed)
        String deviceName = PhoenixUtils.DeviceInfo.getDeviceName(context);
        String prevDeviceName = PhoenixHelper.PhoenixPrefs.getPhoenixString(context, "device_name");

        // update push enabled
        boolean pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean prevPushEnabled = PhoenixHelper.PhoenixPrefs.getPhoenixBoolean(context, "push_enabled", false);

        // check for camera status
        boolean cameraCompat = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean cameraEnabled = PhoenixHelper.PhoenixPrefs.getPhoenixBoolean(context, "camera_permission_granted", false);

        // store the device state that has changed
        if (pushEnabled != prevPushEnabled) {
            PhoenixHelper.PhoenixPrefs.putPhoenixBoolean(
                    context,
                    "push_enabled",
                    pushEnabled);
            updated = true;
        }

        // The SDK version is stored only when the stored one is below M; once a value of M or
        // above is saved, later upgrades no longer count as a change here. A first run with
        // nothing stored (0) always stores.
        if (version != prevVersion && prevVersion < Build.VERSION_CODES.M) {
            PhoenixHelper.PhoenixPrefs.putPhoenixLong(
                    context,
                    "android_system_version",
                    version);
            updated = true;
        }

        // Camera permission is tracked only when the running SDK is below M; on M and above this
        // branch is never taken.
        if (cameraCompat != cameraEnabled && version < Build.VERSION_CODES.M) {
            PhoenixHelper.PhoenixPrefs.putPhoenixBoolean(
                    context,
                    "camera_permission_granted",
                    cameraCompat);
            updated = true;
        }

        // getDeviceName is assumed non-null here; a stored null never equals it, so the first run
        // always stores the name.
        if (!deviceName.equals(prevDeviceName)) {
            PhoenixHelper.PhoenixPrefs.putPhoenixString(
                    context,
                    "device_name",
                    deviceName);
            updated = true;
        }

        try {
            // Example: a stored "8.20.1" compares >= "8.11.0" and returns the flags so far; a
            // stored "8.4.0" falls through, sets updated and saves "8.36.0". If compareVersions
            // throws, the failure is logged and the flags computed so far are returned.
            if (PhoenixUtils.DeviceInfo.compareVersions(prevPhoenixVer, "8.11.0") >= 0) {
                return updated;
            }

            // an older stored version always reports an update, even if storing the new one fails
            updated = true;
            PhoenixHelper.PhoenixPrefs.putPhoenixString(
                    context,
                    "phoenix_version",
                    "8.36.0");
        } catch (Exception e) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_version_comparison_failure", "Version number " + prevPhoenixVer + " is invalid");
        }

        return updated;
    }

    /**
     * Uses getConstructor, so the Shadowfax class must have a public (Context) constructor; any
     * failure, including a missing class, returns null.
     */
    @VisibleForTesting
    INotificationManager createShadowfaxManager() {
        INotificationManager nm = null;
        try {
            Class<?> nmClass = Class.forName(getShadowfaxManagerClassName());
            Constructor<?> constructor = nmClass.getConstructor(Context.class);
            nm = (INotificationManager) constructor.newInstance(context);
        } catch (Exception e) {
            // Shadowfax manager isn't found
            PhoenixUtils.Logger.logDebug(TAG, "Init notificationManagerShadowfax: no class is found");
        }
        return nm;
    }

    /**
     * Uses getDeclaredConstructor plus setAccessible, so a non-public (Context) constructor also
     * works; any failure returns null.
     */
    @VisibleForTesting
    INotificationManager createCustomNotificationManager() {
        INotificationManager nm = null;
        try {
            Class<?> nmClass = Class.forName(getCustomManagerClassName());
            Constructor<?> constructor = nmClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            nm = (INotificationManager) constructor.newInstance(context);
        } catch (Exception e) {
            // Custom push framework isn't found
            PhoenixUtils.Logger.logDebug(TAG, "Init PhoenixCustomPushNotificationManager: no class is found");
        }
        return nm;
    }

    /**
     * Matches by the guid user data when the token has a subject, and otherwise by alias against
     * the username user data. Returns null when there are no filtered accounts or nothing matches.
     */
    @VisibleForTesting
    Account findAccountForToken(@NonNull IdTokenClaims idToken) {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            String guid = idToken.getSubject();
            if (!StringUtils.isEmpty(guid)) {
                for (Account account : accounts) {
                    if (guid.equals(accountManager.getUserData(account, "guid"))) {
                        return account;
                    }
                }
            } else {
                String alias = idToken.getAlias();
                for (Account account : accounts) {
                    if (alias.equals(accountManager.getUserData(account, "username"))) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares the manager's runtime class name, so a null manager or the custom manager both give
     * false.
     */
    boolean isUsingShadowfax() {
        if (notificationManager == null) {
            return false;
        }
        return notificationManager.getClass().getName().equals(getShadowfaxManagerClassName());
    }


    /**
     * cacheAccounts runs once on the calling thread and again on the shared pool. Since it is
     * synchronized, the pooled run waits for the first and writes the list again.
     */
    @VisibleForTesting
    void finishAddingAccount(IdTokenClaims idToken, AccountSession accountSession) {
        cacheAccounts();
        if (notificationManager != null) {
            notificationManager.subscribe(accountSession);
        }
        startSmsVerification(accountSession, idToken.isPhoneVerified());
        ThreadPoolExecutorSingleton.getInstance().execute(this::cacheAccounts);
    }

    /**
     * Each session decides on its own whether a token refresh is due; the list is not filtered for
     * active sessions here.
     */
    void initAccountsForApplication(Application application, List<PhoenixAccount> activeAccounts) {
        // will trigger refresh if needed
        for (PhoenixAccount accountSession: activeAccounts) {
            AccountSession phnxSession = (AccountSession) accountSession;
            phnxSession.refreshIfNeeded(application);
        }
    }

    /**
     * Only a legacy TokenStore that still holds an access token is refreshed; an empty store is
     * left alone.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    void migrateLegacyAccount(Application application) {
        // perform migration of accounts (guarded for SDK >= 23)
        TokenStore tokenStore = new TokenStore(application);
        if (!TextUtils.isEmpty(tokenStore.getAccessToken())) {
            tokenStore.refreshIfNeeded(application);
        }
    }

    /**
     * Runs on AsyncTask's shared thread pool; isPushEnabledOnly is passed through, true from
     * watchNotificationsForAccounts and false from registerDeviceForAccounts.
     */
    void registerDeviceForAccount(PhoenixAccount accountSession, boolean isPushEnabledOnly) {
        new DeviceRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.context, accountSession.getGuid(), isPushEnabledOnly,
                ((AccountSession) accountSession).getAccountType());
    }

    /**
     * Nothing happens unless refreshDeviceState saw a change, so an unchanged device triggers no
     * network registration. An empty push token is only logged and registration still proceeds.
     */
    void registerDeviceForAccounts(Application application, List<PhoenixAccount> activeAccounts) {
        if (refreshDeviceState(application)) {
            for (PhoenixAccount accountSession : activeAccounts) {
                AccountSession phnxSession = (AccountSession) accountSession;
                if (TextUtils.isEmpty(getPushToken())) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null_or_empty_AuthManager_registerDeviceForAccountsIfRequired", getPushToken());
                }
                registerDeviceForAccount(phnxSession, false);
            }
        }
    }

    /**
     * The account list is fetched outside the lock; only the writes are serialized on
     * AccountSession.class, the same monitor the other bulk setters use.
     */
    void setBackgroundTimeForAccounts(long lastActiveTimestamp) {
        List<PhoenixAccount> accounts = getAllAccounts();
        synchronized (AccountSession.class) {
            for (PhoenixAccount accountSession : accounts) {
                ((AccountSession) accountSession).setAppLockBackgroundTime(lastActiveTimestamp);
            }
        }
    }

    /**
     * Only accounts with an access token are included; a fresh AccountSession is built each time,
     * and an empty immutable set is returned when there are no filtered accounts.
     */
    @Override
    @NonNull
    public Set<PhoenixAccount> getAccounts() {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            Set<PhoenixAccount> accountPhoenix = new HashSet<>();
            for (Account account : accounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (accountSession.hasAccessToken()) {
                    accountPhoenix.add(accountSession);
                }
            }
            return accountPhoenix;
        }
        return Collections.emptySet();
    }

    /**
     * Reads the current account name and writes it back unchanged when it is non-empty; nothing is
     * removed.
     */
    void clearStoredSession(Context context) {
        String username = AccountUtils.getCurrentAccountName(context);
        if (!TextUtils.isEmpty(username)) {
            AccountUtils.setCurrentAccountName(context, username);
        }
    }

    /**
     * Returns a trap intent to launch, or null when there is nothing to show now. A cached privacy
     * URI takes precedence over account traps; without one, the privacy URI and the traps are
     * fetched in the background so that a later call may find them.
     */
    @Override
    @Nullable
    public Intent getSwitchIntent(@NonNull Context context, @Nullable PhoenixAccount accountSession) {
        Map<String, Object> addLocale = AnalyticsLogger.addLocale(null);
        // An inactive account is treated like no account, so only a privacy trap without an
        // account id can result.
        if (accountSession != null && !accountSession.isActive()) {
            accountSession = null;
        }
        final PrivacyAccount accountInfo = getFidoHelper().validAccountOrNull(accountSession);
        final Uri privacyUri = ConsentManager.getInstance(context).getPrivacyUri(accountInfo);
        Context appContext = context.getApplicationContext();
        if (!StringUtils.isEmpty(privacyUri)) {
            AnalyticsLogger.getInstance().logEvent("phnx_trap_retrieval_privacy_cache_hit", addLocale);
            return buildTrapIntent(context, "privacy", privacyUri, accountSession);
        } else {
            // start but don't wait for refresh of privacy URI
            getFidoHelper().fetchPrivacyUri(appContext, accountInfo, accountSession);
            if (accountSession != null) {
                AccountSession phnxSession = (AccountSession) accountSession;
                if (phnxSession.hasAccessToken()) {
                    TrapConfig.Trap trap = getFidoHelper().getFirstTrapData(phnxSession);
                    if (trap != null && !StringUtils.isEmpty(trap.getHandlerUrl())) {
                        // This trap type never produces an intent: it shows a dialog at most and
                        // the method returns null.
                        if ("fidoFirstFactorUpsellTrap".equals(trap.getType())) {
                            // show upsell if we can
                            Activity topActivity = getActivityTracker().getActivity();
                            // Both checks are needed: there must be a tracked top activity and the
                            // observer must report the app resumed, or the dialog is skipped.
                            if (topActivity != null && getTrapManager().isResumed()) {
                                // show upsell dialog if we're not in the background
                                showFidoUpsell(topActivity, accountSession, trap);
                            }
                        } else {
                            Uri uri = Uri.parse(trap.getHandlerUrl());
                            // The handler URL is rebuilt through BaseUri.buildThemedUri before it
                            // goes into the intent.
                            return buildTrapIntent(context, "account", new BaseUri(uri.buildUpon()).buildThemedUri(context).build(), accountSession);
                        }
                    } else {
                        // start but don't wait for refresh of trap
                        getFidoHelper().fetchAccountTrapsAsync(appContext, phnxSession);
                    }
                }
            }
        }
        return null;
    }

    /**
     * attempt=true stores the cookie and pushes it out through requestFscCookie. The receiver in
     * requestFscCookie calls back here with attempt=false, so a received cookie is stored without
     * another broadcast.
     */
    void handleFscCookie(String cookie, boolean attempt) {
        // FSC is only handled for Yahoo accounts
        if (!isYahooAccountType()) {
            return;
        }

        // check that we have a valid cookie, if not bail
        if (!PhoenixHelper.CookieHelper.isValidCookie(context, "FS", cookie)) {
            return;
        }

        // okay so we have a valid cookie, store so we don't keep asking for it
        storeFscCookie(cookie);

        if (attempt) {
            requestFscCookie(cookie, null);
        }
    }

    /**
     * Matches on the username user data, not the guid, and skips accounts with no access token;
     * empty ids and empty account lists return null.
     */
    @Override
    @Nullable
    public PhoenixAccount getAccountById(@NonNull String id) {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts) && !TextUtils.isEmpty(id)) {
            for (Account account : accounts) {
                String username = accountManager.getUserData(account, "username");
                if (!TextUtils.isEmpty(accountManager.getUserData(account, AccountSession.accessTokenKey))
                        && id.equals(username)) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }

    /**
     * Stored in app-scoped prefs with no validation; getValidFscCookie validates it on read.
     */
    @VisibleForTesting
    void storeFscCookie(String credentials) {
        PhoenixHelper.PhoenixPrefs.putAppString(context, "fsc", credentials);
    }

    /**
     * Returns null on a malformed id token, a failed nonce check, or when the account manager
     * refuses a new account. An existing account is updated in place rather than added again.
     */
    @Nullable
    PhoenixAccount addAccount(String idToken, String accessToken, String refreshToken, Map<String, String> params) {

        IdTokenClaims idTokenClaims;
        try {
            idTokenClaims = IdTokenClaims.parse(idToken);
        } catch (JSONException e) {
            PhoenixUtils.Logger.logDebug(TAG, "addAccount: error parsing jwt " + e.getMessage());
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_manager_add_account_failure", "error parsing jwt: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_manager_add_account_failure", "invalid argument: " + e.getMessage());
            PhoenixUtils.Logger.logDebug(TAG, "addAccount: error with argument " + e.getMessage());
            return null;
        }

        // ensure the id_token returned is valid
        if (!"add_account_by_sso".equals(params.get("add_account_flow")) && !verifyNonce(idTokenClaims)) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_manager_add_account_failure", "performTokenRequest: failed to verify nonce");
            PhoenixUtils.Logger.logDebug(TAG, "performTokenRequest: cannot verify nonce sent");
            return null;
        }

        Account acct = findAccountForToken(idTokenClaims);
        AccountSession accountSession;

        String deviceSecret = params.get("device_secret");

        String appCookies = params.get("cookies");
        String expiresIn = params.get("expires_in");

        // Both branches apply the same setters in the same order; finishAddingAccount comes before
        // applyAccountSettings, so the lock settings are computed with this account already in the
        // filtered list.
        if (acct != null) {
            // if the account already exists, then update
            accountSession = new AccountSession(accountManager, acct);
            copyTokenClaims(accountSession, idTokenClaims);
            setAccountDeviceSecret(accountSession, deviceSecret);
            setAccountGuid(accountSession, idToken);
            setAccountKey(accountSession, accessToken);
            setAccountDeviceName(accountSession, refreshToken);
            setAccountCookies(accountSession, appCookies);
            setAccountExpiresIn(accountSession, expiresIn);
            finishAddingAccount(idTokenClaims, accountSession);
            applyAccountSettings(accountSession);
            return accountSession;
        }

        // we have an identity to add, so create the account session
        acct = new Account(idTokenClaims.getAlias(), accountType);

        if (addAccountToManager(acct)) {
            accountSession = new AccountSession(accountManager, acct);
            copyTokenClaims(accountSession, idTokenClaims);

            setAccountDeviceSecret(accountSession, deviceSecret);
            setAccountGuid(accountSession, idToken);
            setAccountKey(accountSession, accessToken);
            setAccountDeviceName(accountSession, refreshToken);
            setAccountCookies(accountSession, appCookies);
            setAccountExpiresIn(accountSession, expiresIn);
            finishAddingAccount(idTokenClaims, accountSession);
            applyAccountSettings(accountSession);
            return accountSession;
        } else {
            // The only detail logged is an empty subject; otherwise the message is null.
            AnalyticsLogger.getInstance().logErrorMessage("phnx_account_manager_add_account_failure",
                    StringUtils.isEmpty(idTokenClaims.getSubject()) ? "sub(guid) is null or empty" : null);
            return null;
        }
    }

    /**
     * Writes the same flag to every filtered account under the shared AccountSession.class lock.
     */
    void setAccountLockForAccounts(boolean isAccountLockChanged) {
        List<PhoenixAccount> accounts = getAllAccounts();
        synchronized (AccountSession.class) {
            for (PhoenixAccount accountSession : accounts) {
                ((AccountSession) accountSession).setAccountLockEnabled(isAccountLockChanged);
            }
        }
    }

    /**
     * expires_in is seconds remaining, using integer division. Example: an expiry 3,600,500 ms
     * ahead gives "3600"; a null expiry gives "0"; an expiry already past gives a negative number.
     */
    @Nullable
    PhoenixAccount addAccountFromResponse(@NonNull TokenResponse response) {
        long diff = 0;
        String idToken = response.idToken;
        String accessToken = response.accessToken;
        String refreshToken = response.refreshToken;
        Long exp = response.accessTokenExpirationTime;
        if (exp != null) {
            long now = System.currentTimeMillis();
            diff = exp - now;
            diff /= 1000;
        }

        Map<String, String> params = new HashMap<>();
        // remaining lifetime of the access token in seconds
        params.put("expires_in", String.valueOf(diff));

        // Copied after expires_in, so an additional parameter with the same key replaces the
        // computed value.
        for (Map.Entry<String, String> entry : response.additionalParameters.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }

        return addAccount(idToken, accessToken, refreshToken, params);
    }

    /**
     * Writes the same app-lock flag to every filtered account under the shared lock.
     */
    void setAppLockForAccounts(boolean isChecked) {
        List<PhoenixAccount> accounts = getAllAccounts();
        synchronized (AccountSession.class) {
            for (PhoenixAccount accountSession : accounts) {
                ((AccountSession) accountSession).setAppLockEnabled(isChecked);
            }
        }
    }

    /**
     * AccountManager.addAccountExplicitly returns false when the account already exists or cannot
     * be added. A SecurityException is rethrown wrapped as AccountAccessException instead of
     * returning false.
     */
    @VisibleForTesting
    boolean addAccountToManager(Account newAccount) {
        try {
            return accountManager.addAccountExplicitly(newAccount, null, null);
        } catch (SecurityException se) {
            throw new AccountAccessException(se, accountManager);
        }
    }

    /**
     * Unlike the other bulk setters, this one fetches the list inside the lock.
     */
    void setDeviceValidForAccounts(boolean isDeviceValid) {
        synchronized (AccountSession.class) {
            for (PhoenixAccount accountSession : getAllAccounts()) {
                ((AccountSession) accountSession).setAppProtected(isDeviceValid);
            }
        }
    }

    /**
     * The field is always overwritten, even with null. Prefs are updated and accounts
     * re-registered only for a non-null token that differs from the last stored one, so repeating
     * the same token does nothing more.
     */
    void setPushToken(String token) {
        if (token == null) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_set_to_null", token);
        } else if (token.length() == 0) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_set_to_empty", token);
        } else {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_set_to_valid", null);
        }
        this.pushToken = token;

        String lastPushToken = PhoenixHelper.PhoenixPrefs.getAppString(context, "last_received_push_token");
        if ((token != null) && !token.equals(lastPushToken)) {
            PhoenixHelper.PhoenixPrefs.putAppString(context, "last_received_push_token", token);
            if (notificationManager != null) {
                // The null check matters because watchNotificationsForAccounts calls subscribe
                // without checking.
                watchNotificationsForAccounts();
            }
        }
    }

    /**
     * The verification service starts only when the token's claims mark the phone as verified;
     * otherwise this does nothing.
     */
    void startSmsVerification(AccountSession accountSession, boolean isPhoneVerified) {
        if (isPhoneVerified) {
            AnalyticsLogger.getInstance().logEvent("phnx_sms_verification_start", null);
            SmsVerificationService.startVerification(context, accountSession.getGuid(), accountSession.getAccountType());
        }
    }

    /**
     * Writes the same interval to every filtered account under the shared lock.
     */
    void setAppLockIntervalForAccounts(long interval) {
        List<PhoenixAccount> accounts = getAllAccounts();
        synchronized (AccountSession.class) {
            for (PhoenixAccount accountSession : accounts) {
                ((AccountSession) accountSession).setAppLockTimeInterval(interval);
            }
        }
    }

    /**
     * Only active sessions refresh their profile, and the refresh happens only if the session
     * considers it stale.
     */
    void resumeActiveAccounts(Application application, List<PhoenixAccount> activeAccounts) {
        for (PhoenixAccount accountSession : activeAccounts) {
            AccountSession phnxSession = (AccountSession) accountSession;
            if (phnxSession.isActive()) {
                phnxSession.refreshUserProfileIfStale(application);
            }
        }
    }

    /**
     * Only AppCompatActivity is supported because the dialog needs its support fragment manager;
     * other activities are silently skipped.
     */
    @VisibleForTesting
    void showFidoUpsell(@NonNull Activity activity, @NonNull PhoenixAccount accountSession, @NonNull TrapConfig.Trap trap) {
        if (activity instanceof AppCompatActivity) {
            DialogFragment dialog = getFidoHelper().createTrapDialog(activity, accountSession, trap);
            // Showing a dialog after the state is saved raises IllegalStateException, so that case
            // is logged as a background event instead.
            if (!((AppCompatActivity) activity).getSupportFragmentManager().isStateSaved()) {
                try {
                    dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "FidoUpsellDialog");
                    ((AccountSession) accountSession).clearAccountTraps();
                } catch (UnsupportedOperationException e) {
                    // The activity class and theme name are logged to show which host could not
                    // display the dialog.
                    String themeName = UiUtils.ThemeUtils.resolveThemeAttribute(activity, FidoResourceIds.fidoUpsellTitle).string.toString();
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_upsell_unsupported_operation_exception", "top_activity: "
                            + activity.getClass().getCanonicalName() + ", theme: " + AnalyticsLogger.ThemeMapper.toThemeName(themeName));
                }
            } else {
                // fragmentManager.mStateSaved = true, "Can not perform this action after onSaveInstanceState"
                AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_upsell_not_shown", "phnx_app_is_in_background");
            }
        }
    }

    /**
     * 32 characters, each picked independently from the 62-symbol alphabet. Each call replaces the
     * pending nonce, so only the latest one can pass verifyNonce.
     */
    @NonNull
    String generateNonce() {
        char[] output = new char[32];
        for (int idx = 0; idx < output.length; ++idx) {
            output[idx] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        }
        nonce = new String(output);
        return nonce;
    }

    /**
     * Copies the current effective settings, derived from all accounts plus the global prefs, into
     * the one session, then marks its security params as backed up.
     */
    void applyAccountSettings(AccountSession accountSession) {
        // migrate current global settings
        accountSession.setAccountLockEnabled(isAccountLockEnabled(context));
        accountSession.setAppLockEnabled(isAppLockEnabled(context));
        accountSession.setAppLockTimeInterval(getAccountAppLockInterval(context));
        accountSession.setAppLockBackgroundTime(getAccountBackgroundTime(context));

        accountSession.setSecurityParamsBackedUp(true);
    }

    /**
     * Like getAccountById, but matches the guid user data; accounts without an access token never
     * match.
     */
    PhoenixAccount getAccountByGuid(@NonNull String guid) {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts) && !TextUtils.isEmpty(guid)) {
            for (Account account : accounts) {
                String userGuid = accountManager.getUserData(account, "guid");
                if (!TextUtils.isEmpty(accountManager.getUserData(account, AccountSession.accessTokenKey))
                        && guid.equals(userGuid)) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }


    /**
     * Runs only on O and above, before migration completes, with auto-recovery enabled and outside
     * instant apps. The serialized list replaces any earlier one in prefs.
     */
    synchronized void cacheAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!MigrationHelper.isMigrationComplete() &&
                    context.getResources().getBoolean(BoolRes.accountAutoRecoveryEnabled) &&
                    !context.getPackageManager().isInstantApp()) {
                Account[] accounts = getFilteredAccounts();
                List<CachedAccount> cachedAccountList = new ArrayList<>();
                for (Account account : accounts) {
                    String guid = accountManager.getUserData(account, "guid");
                    String idToken = accountManager.getUserData(account, "id_token");
                    String deviceSecret = accountManager.getUserData(account, "device_secret");
                    String autoLogin = accountManager.getUserData(account, AccountSession.enabledKey);
                    String deviceSessionValid = accountManager.getUserData(account, "device_session_valid");
                    // if guid, idToken and deviceSecret are all non-empty,
                    // then create a CachedAccount object and add it to cachedAccountList
                    if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(deviceSecret)) {
                        CachedAccount cachedAccount = new CachedAccount(guid, idToken, deviceSecret,
                                TextUtils.isEmpty(deviceSessionValid) || Boolean.parseBoolean(deviceSessionValid),
                                TextUtils.isEmpty(autoLogin) || Boolean.parseBoolean(autoLogin));
                        cachedAccountList.add(cachedAccount);
                    }
                }
                String encodedString = AccountListCache.serializeAccountList(cachedAccountList);
                PhoenixHelper.PhoenixPrefs.putPhoenixString(context, "phnx_cached_accounts_list", encodedString);
            }
        }
    }

    /**
     * Unlike the guid and id lookups, this one does not require an access token.
     */
    PhoenixAccount getAccountByUsername(@NonNull String username) {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts) && !TextUtils.isEmpty(username)) {
            for (Account account : accounts) {
                if (username.equals(accountManager.getUserData(account, "username"))) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }


    /**
     * Rebuilds accounts from the list saved by cacheAccounts. Each entry is handled on its own, so
     * one bad id token skips only that entry.
     */
    synchronized void restoreCachedAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context.getResources().getBoolean(BoolRes.accountAutoRecoveryEnabled) &&
                    !context.getPackageManager().isInstantApp()) {

                List<CachedAccount> cachedAccountList = getCachedAccounts();
                for (CachedAccount account : cachedAccountList) {
                    try {
                        IdTokenClaims idTokenClaims = IdTokenClaims.parse(account.getIdToken());
                        Account acct = new Account(idTokenClaims.getAlias(), accountType);
                        AccountSession accountSession = new AccountSession(accountManager, acct);
                        // Session data is written only when the account was newly added; an entry
                        // for an existing account leaves that account untouched.
                        if (addAccountToManager(acct)) {
                            accountSession.setIdToken(account.getIdToken());
                            accountSession.setDeviceSecret(account.getDeviceSecret());
                            accountSession.setEnabled(account.isAutoLoggedIn());
                            accountSession.setDeviceSessionValid(account.isDeviceSessionValid());

                            copyTokenClaims(accountSession, idTokenClaims);
                        }
                    } catch (JSONException e) {
                        PhoenixUtils.Logger.logDebug(TAG, "failed to decode IDToken in account auto-recovery flow");
                    }
                }
            }
        }
    }

    /**
     * Never returns null: a binder DeadObjectException anywhere in the cause chain gives an empty
     * array, and other runtime exceptions are rethrown.
     */
    @NonNull
    @VisibleForTesting
    Account[] getFilteredAccounts() {
        List<Account> filtered = new ArrayList<>();
        try {
            Account[] source = accountManager.getAccountsByType(accountType);

            Pattern pattern = Pattern.compile(PhoenixPreconditions.INSTANCE.buildPrefixRegex());
            for (Account account : source) {
                PhoenixUtils.Logger.logVerbose("Accepted type", PhoenixPreconditions.INSTANCE.buildPrefixRegex());
                // matches() requires the whole account type to fit the prefix regex, not just a
                // substring.
                if (pattern.matcher(account.type).matches()) {
                    filtered.add(account);
                }
            }

            return filtered.toArray(new Account[0]);
        } catch (RuntimeException e) {
            if (UiUtils.hasCause(e, DeadObjectException.class)) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_dead_object_exception",
                        "DeadObjectException in getAccountsByType");
                return new Account[0];
            } else {
                throw e;
            }
        }
    }

    /**
     * Stores the value as the session's access token.
     */
    void setAccountKey(@NonNull AccountSession accountSession, String key) {
        accountSession.setAccessToken(key);
    }

    /**
     * Accounts with no stored id token, whatever their access token state.
     */
    List<PhoenixAccount> getUnregisteredAccounts() {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            List<PhoenixAccount> accountList = new ArrayList<>();
            for (Account account : accounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (TextUtils.isEmpty(accountSession.getIdToken())) {
                    accountList.add(accountSession);
                }
            }
            return accountList;
        }
        return Collections.emptyList();
    }

    /**
     * Stores the raw cookies parameter as the session's app cookies.
     */
    void setAccountCookies(@NonNull AccountSession accountSession, String cookies) {
        accountSession.setAppCookies(cookies);
    }

    ActivityHolder getActivityTracker() {
        return activityTracker;
    }

    /**
     * Stores the expires_in string as given, for example "3600" from addAccountFromResponse.
     */
    void setAccountExpiresIn(@NonNull AccountSession accountSession, String expiresIn) {
        accountSession.setCredentialsExpiry(expiresIn);
    }

    /**
     * Every filtered account with no token filter; lock and settings helpers iterate over this
     * list.
     */
    List<PhoenixAccount> getAllAccounts() {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            List<PhoenixAccount> accountList = new ArrayList<>();
            for (Account account : accounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                accountList.add(accountSession);
            }
            return accountList;
        }
        return Collections.emptyList();
    }

    /**
     * Passes its argument to setIdToken; addAccount calls it with the raw id token string.
     */
    void setAccountGuid(@NonNull AccountSession accountSession, String guid) {
        accountSession.setIdToken(guid);
    }

    /**
     * Requires both an access token and a non-empty identity access token.
     */
    List<PhoenixAccount> getActiveAccountsWithSession() {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            List<PhoenixAccount> accountList = new ArrayList<>();
            for (Account account : accounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (accountSession.hasAccessToken() && !TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
                    accountList.add(accountSession);
                }
            }
            return accountList;
        }
        return Collections.emptyList();
    }

    /**
     * Overwrites the session's profile fields with the token claims, including null claims; guid
     * and username come from subject and alias, which later lookups match on.
     */
    @VisibleForTesting
    void copyTokenClaims(@NonNull AccountSession accountSession, IdTokenClaims idToken) {
        accountSession.setFirstName(idToken.getGivenName());
        accountSession.setLastName(idToken.getFamilyName());
        accountSession.setPendingNotif(idToken.getNickname());
        accountSession.setGuid(idToken.getSubject());
        accountSession.setIssuer(idToken.getIssuer());
        accountSession.setFullName(idToken.getName());
        accountSession.setEmail(idToken.getEmail());
        accountSession.setElsid(idToken.getElsId());
        accountSession.setEsid(idToken.getEsid());
        accountSession.setUsername(idToken.getAlias());
        accountSession.setBrand(idToken.getBrand());
        accountSession.setYid(idToken.getYid());
        accountSession.setImageUri(idToken.getProfileImage());
        accountSession.setRegistrationTime(idToken.getRegistration());
    }

    /**
     * The complement of getAccounts: filtered accounts with no access token.
     */
    List<PhoenixAccount> getInactiveAccounts() {
        Account[] accounts = getFilteredAccounts();
        if (!StringUtils.isEmpty(accounts)) {
            List<PhoenixAccount> accountList = new ArrayList<>();
            for (Account account : accounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (!accountSession.hasAccessToken()) {
                    accountList.add(accountSession);
                }
            }
            return accountList;
        }
        return Collections.emptyList();
    }

    /**
     * Passes its argument to setRefreshToken; addAccount calls it with the refresh token.
     */
    void setAccountDeviceName(@NonNull AccountSession accountSession, String refreshToken) {
        accountSession.setRefreshToken(refreshToken);
    }

    /**
     * The first account with a non-zero background time wins; otherwise the global pref, which
     * defaults to 0.
     */
    long getAccountBackgroundTime(@NonNull Context context) {
        for (PhoenixAccount accountSession : getAllAccounts()) {
            AccountSession session = (AccountSession) accountSession;
            if (session.getAppLockBackgroundTime() != 0) {
                return session.getAppLockBackgroundTime();
            }
        }
        return getAppBackgroundTime(context);
    }

    /**
     * The accountSession argument is not read: the secret is written to every filtered account
     * under the shared lock.
     */
    void setAccountDeviceSecret(AccountSession accountSession, String deviceSecret) {
        synchronized (AccountSession.class) {
            for (PhoenixAccount session : getAllAccounts()) {
                ((AccountSession) session).setDeviceSecret(deviceSecret);
            }
        }
    }

    /**
     * Sends an ordered broadcast that other apps holding the inter-app permission can answer; the
     * receiver runs once with the final result extras. self, when given, is closed first so a
     * caller can block on it until the result arrives.
     */
    void requestFscCookie(@Nullable final String cookieVal, @Nullable final ConditionVariable self) {

        if (self != null) {
            self.close();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent inX) {
                // A request that carried a cookie value ignores the reply and never opens self;
                // only a request without a value reads the result.
                if (!TextUtils.isEmpty(cookieVal)) return;
                if (self != null) {
                    self.open();
                }

                // getResultExtras(true) creates an empty bundle if no app set one, so received may
                // be null. handleFscCookie then rejects it when the cookie check fails.
                String received = getResultExtras(true).getString("fsc");
                handleFscCookie(received, false);
            }
        };

        Bundle in = new Bundle();
        in.putString("cn", "fsc");
        if (!TextUtils.isEmpty(cookieVal)) {
            in.putString("cv", cookieVal);
        }

        Intent i = new Intent();
        i.setAction("com.yahoo.android.account.cookie");

        context.sendOrderedBroadcast(i, "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP",
                receiver, null, Activity.RESULT_OK, null, in);
    }

    AppLifecycleObserver getTrapManager() {
        return trapManager;
    }

    /**
     * The nonce is cleared before comparing, so each generated nonce can pass at most once, and a
     * null pending nonce always fails.
     */
    boolean verifyNonce(IdTokenClaims idToken) {
        String nonce = this.nonce;
        this.nonce = null;

        return nonce != null && nonce.equals(idToken.getNonce());
    }

    /**
     * Reads back the string written by cacheAccounts; the result depends on what
     * deserializeAccountList returns for a missing entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    List<CachedAccount> getCachedAccounts() {
        String encodedString = PhoenixHelper.PhoenixPrefs.getPhoenixString(context, "phnx_cached_accounts_list");
        return AccountListCache.deserializeAccountList(encodedString);
    }

    /**
     * Only accounts that have an access token and are active get a push-only registration and a
     * subscription. notificationManager must be non-null before this is called.
     */
    void watchNotificationsForAccounts() {
        for (PhoenixAccount accountSession : getAccounts()) {
            if (accountSession.isActive()) {
                if (TextUtils.isEmpty(getPushToken())) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null_or_empty_AuthManager_watchNotificationsForLoggedInAccounts", getPushToken());
                }
                registerDeviceForAccount(accountSession, true);
                notificationManager.subscribe(accountSession);
            }
        }
    }

    String getCachedUsername() {
        return PhoenixHelper.PhoenixPrefs.getPhoenixString(context, "phnx_cached_username");
    }

    /**
     * Returns the first non-empty device secret in filtered-account order, or "" when none has
     * one.
     */
    String getFirstNonEmptyAccountField() {
        String deviceSecret = "";
        for (PhoenixAccount accountSession : getAllAccounts()) {
            deviceSecret = ((AccountSession) accountSession).getDeviceSecret();
            if (!TextUtils.isEmpty(deviceSecret)) return deviceSecret;
        }
        return "";
    }


    /**
     * Returns the stored cookie only if it passes the "FS" validity check; otherwise null.
     */
    @VisibleForTesting
    String getValidFscCookie() {
        String cookie = PhoenixHelper.PhoenixPrefs.getAppString(context, "fsc");
        if (PhoenixHelper.CookieHelper.isValidCookie(context,
                "FS", cookie)) {
            return cookie;
        }
        return null;
    }

    /**
     * Delegates to the validated read, so callers never see a stored cookie that fails the check.
     */
    String getFscCookie() {
        return getValidFscCookie();
    }

}
