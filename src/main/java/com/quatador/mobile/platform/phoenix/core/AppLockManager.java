/*
 * Decides when to show a lock screen over the app and stores the lock settings. Each setter first
 * pushes its value to every account through AuthManagerImpl, then mirrors it into the phoenix and
 * app preference stores of PhoenixHelper.PhoenixPrefs. showAppLockIfNeeded checks that a device
 * credential can be used, then asks isLockTimeExpired, which compares elapsed-realtime time since
 * the last saved active time against the stored interval. When the lock is due, it launches
 * AppLockActivity and marks the lock screen shown. Users authenticate through BiometricPrompt on
 * API 29 and later, or through the keyguard confirm-credential activity.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.Executor;

class AppLockManager {

    /**
     * Created lazily. getInstance checks for null outside the lock, and the synchronized
     * initInstance checks again, so callers racing into it create a single object.
     */
    private static AppLockManager instance;

    /**
     * Runs BiometricPrompt callbacks by posting them to a Handler on the main looper, so the
     * authentication callback code runs on the UI thread.
     */
    static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    private AppLockManager() {
    }

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
    }

    static AppLockManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * Writes the account-lock flag to both stores and also resets the accountDeviceKey app flag to
     * false on every call, whether the lock is being set or cleared.
     */
    private void updateAccountLockPrefs(@NonNull Context context, boolean flag) {
        PhoenixHelper.PhoenixPrefs.putPhoenixBoolean(context, "account_lock", flag);
        PhoenixHelper.PhoenixPrefs.putAppBoolean(context, PhoenixHelper.PhoenixPrefs.appPrefsPrefix, flag);
        PhoenixHelper.PhoenixPrefs.putAppBoolean(context, PhoenixHelper.PhoenixPrefs.accountDeviceKey, false);
    }

    /**
     * Time is elapsed-realtime milliseconds, the same clock isLockTimeExpired reads. That clock
     * restarts at boot, which is why a negative difference is treated as expired.
     */
    private void saveAppBackgroundTime(@NonNull Context context, long time) {
        PhoenixHelper.PhoenixPrefs.putPhoenixLong(context, "app_background_time", time);
        PhoenixHelper.PhoenixPrefs.putAppLong(context, "allts", time);
    }

    private void updateAppLockPrefs(@NonNull Context context, boolean flag) {
        PhoenixHelper.PhoenixPrefs.putPhoenixBoolean(context, "app_lock", flag);
        PhoenixHelper.PhoenixPrefs.putAppBoolean(context, PhoenixHelper.PhoenixPrefs.appLockKey, flag);
    }

    /**
     * The raw interval always goes to the phoenix store; only the app store receives the
     * translated value in the fifteen-second case.
     */
    private void saveAppLockInterval(@NonNull Context context, long appLockInterval) {
        PhoenixHelper.PhoenixPrefs.putPhoenixLong(context, "app_lock_interval", appLockInterval);
        // The fifteen-second interval is stored in the app prefs as 200
        if (appLockInterval == RefreshInterval.FIFTEEN_SECONDS.getMillis()) {
            PhoenixHelper.PhoenixPrefs.putAppLong(context, "lt", 200L);
        } else {
            PhoenixHelper.PhoenixPrefs.putAppLong(context, "lt", appLockInterval);
        }
    }

    /**
     * Allows device credential as an alternative to biometrics, with title and description taken
     * from string resources. Results arrive on the main thread through MainThreadExecutor.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    void authenticateWithBiometricPrompt(@NonNull Activity activity, BiometricPrompt.Builder builder, BiometricPrompt.AuthenticationCallback authenticationCallback) {
        String title = activity.getResources().getString(StringResourceIds.appLockPromptTitle);
        String description = activity.getResources().getString(StringResourceIds.appLockPromptDescription);

        BiometricPrompt biometricPrompt = builder.setDeviceCredentialAllowed(true).setTitle(title).setDescription(description).build();
        biometricPrompt.authenticate(new CancellationSignal(), new MainThreadExecutor(), authenticationCallback);
    }

    /**
     * On API 29 and later this returns true without consulting KeyguardManager. Below that, the
     * intent with empty title and description is built only to test that some activity can resolve
     * it.
     */
    boolean isDeviceCredentialAvailable(@NonNull final Context context) {
        // Below API 29 a resolvable confirm-credential intent is required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager != null && UiUtils.canResolveIntent(context, keyguardManager.createConfirmDeviceCredentialIntent("", ""));
        }
        return true;
    }

    long getLastActiveTime(@NonNull Context context) {
        return ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).getAccountBackgroundTime(context);
    }

    @VisibleForTesting
    long currentElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    long getAppLockInterval(@NonNull Context context) {
        return ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).getAccountAppLockInterval(context);
    }

    /**
     * All three lock checks require a secure keyguard first, so with no PIN, pattern or password
     * set, nothing locks regardless of the stored flags.
     */
    boolean isAccountLockRequired(@NonNull Context context) {
        return isDeviceSecure(context) && ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).isAccountLockEnabled(context);
    }

    boolean isAppLockRequired(@NonNull Context context) {
        return isDeviceSecure(context) && ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).isAppLockEnabled(context);
    }

    /**
     * Device lock follows any account flagged in AuthManagerImpl, and in isLockTimeExpired it
     * takes precedence over the app-lock timer.
     */
    boolean isDeviceLockRequired(@NonNull Context context) {
        return isDeviceSecure(context) && ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).anyAccountFlagged();
    }

    boolean isDeviceSecure(@NonNull Context context) {
        if (context == null) {
            return false;
        } else {
            KeyguardManager keyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
            return keyguardManager != null && keyguardManager.isDeviceSecure();
        }
    }

    void updateLastActiveTime(@NonNull Context context) {
        saveLastActiveTime(context, SystemClock.elapsedRealtime());
    }

    /**
     * Marks the lock activity shown on every account right after launching it; nothing here waits
     * for the user to unlock.
     */
    void showAppLockIfNeeded(@NonNull Context context) {
        if (isDeviceCredentialAvailable(context)) {
            if (isLockTimeExpired(context)) {
                launchAppLockActivity(context);
                setLockActivityShown(context, true);
            }
        }
    }

    /**
     * Accounts are updated before the preference copies are written; the app-lock and interval
     * setters follow the same order.
     */
    void setAccountLockEnabled(@NonNull Context context, boolean flag) {
        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).setAccountLockForAccounts(flag);
        updateAccountLockPrefs(context, flag);
    }

    @VisibleForTesting
    void saveLastActiveTime(@NonNull Context context, long time) {
        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).setBackgroundTimeForAccounts(time);
        saveAppBackgroundTime(context, time);
    }

    void setAppLockEnabled(@NonNull Context context, boolean flag) {
        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).setAppLockForAccounts(flag);
        updateAppLockPrefs(context, flag);
    }

    /**
     * Only the accounts are updated; no preference copy is written for this flag.
     */
    void setLockActivityShown(@NonNull Context context, boolean flag) {
        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).setDeviceValidForAccounts(flag);
    }

    void setAppLockInterval(@NonNull Context context, long interval) {
        ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).setAppLockIntervalForAccounts(interval);
        saveAppLockInterval(context, interval);
    }

    /**
     * Example: with an interval of 300000 ms, last active at 1000000 and now 1400000, the unlocked
     * time is 400000, which exceeds 300000, so it returns true. At now 1300000 the difference
     * equals the interval and it returns false.
     */
    @VisibleForTesting
    boolean isLockTimeExpired(@NonNull Context context) {
        if (isDeviceLockRequired(context)) {
            return true;
        } else if (isAppLockRequired(context)) {
            long currentTime = currentElapsedTime();
            long lockTime = getAppLockInterval(context);
            long lastActiveTime = getLastActiveTime(context);

            long unLockedTime = currentTime - lastActiveTime;
            if (unLockedTime < 0) { // elapsed real time starts when device starts up. Thus, elapsed time should not be negative
                return true;
            } else {
                return unLockedTime > lockTime;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts AppLockActivity from the tracked activity when there is one. Otherwise it starts from
     * the given context with FLAG_ACTIVITY_NEW_TASK, which starting from a non-activity context
     * requires.
     */
    void launchAppLockActivity(@NonNull Context context) {
        Activity activity = ((AuthManagerImpl) AuthManagerImpl.getInstance(context)).getActivityTracker().getActivity();
        if (activity == null) {
            Intent intent = new Intent(context, AppLockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            activity.startActivity(new Intent(activity, AppLockActivity.class));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    void authenticateWithBiometric(@NonNull Activity activity, BiometricPrompt.AuthenticationCallback authenticationCallback) {
        BiometricPrompt.Builder builder = BiometricPromptFactory.createBuilder(activity);
        authenticateWithBiometricPrompt(activity, builder, authenticationCallback);
    }

    /**
     * The result returns to the activity's onActivityResult under requestCode. If no activity
     * handles the intent, the error is logged under "phnx_app_lock_system_lock_not_shown" and no
     * prompt appears; a null KeyguardManager does nothing.
     */
    void showDeviceCredentialPrompt(@NonNull Activity activity, int requestCode) {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        String title = activity.getResources().getString(StringResourceIds.appLockPromptTitle);
        String description = activity.getResources().getString(StringResourceIds.appLockPromptDescription);

        if (manager != null) {
            try {
                activity.startActivityForResult(manager.createConfirmDeviceCredentialIntent(title, description), requestCode);
            } catch (ActivityNotFoundException e) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_app_lock_system_lock_not_shown", e.getLocalizedMessage());
            }
        }
    }
}
