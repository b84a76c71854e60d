/*
 * Starts the SDK when the host application is created and records how long that took. init marks
 * the SDK initialized, tags crash reports, swaps in the bundled Bouncy Castle provider on API 23
 * and later, and, unless InitChecker asks to skip, builds the auth manager, clears its stored
 * session, queues three account jobs on the shared thread pool and registers an
 * ApplicationObserver. The queued jobs run off the calling thread, with no ordering among them
 * enforced here. initTelemetry is a separate entry point that pushes device build fields into
 * YConfig and defers core initialization to the config load.
 */
package com.quatador.mobile.platform.phoenix.core;

import concurrency.ThreadPoolExecutorSingleton;

import client.ClientBuilderFactory;

import app.config.ConfigError;
import app.config.ConfigListener;
import app.config.YConfig;

import app.perf.PerformanceUtil;

import android.app.Application;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.yahoo.mobile.client.share.crashmanager.YCrashManager;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PhoenixInitializer {

    /**
     * Runs updateAccountFlags on a pool thread so the account loop stays off the caller's thread.
     */
    private static void scheduleAccountUpdates(Application application, AuthManagerImpl authManagerImpl) {
        ThreadPoolExecutorSingleton.getInstance().execute(() -> { updateAccountFlags(authManagerImpl, application); });
    }

    /**
     * Submitted as two separate tasks, so migrateLegacyAccount may run before, after or alongside
     * the maintenance sequence.
     */
    private static void scheduleAccountTasks(Application application, AuthManagerImpl authManagerImpl) {
        ThreadPoolExecutorSingleton.getInstance().execute(() -> { runAccountMaintenance(authManagerImpl, application); });
        ThreadPoolExecutorSingleton.getInstance().execute(() -> { runAccountCleanup(authManagerImpl, application); });
    }

    public static void init(final Application application) {
        AnalyticsLogger.ElapsedTimer coldStartTimer = new AnalyticsLogger.ElapsedTimer("p_dur");
        AnalyticsLogger.ElapsedTimer loadManagerTimer = new AnalyticsLogger.ElapsedTimer("p_init_ms");

        coldStartTimer.start();

        // Set before anything else, so the flag is raised even when InitChecker skips the rest.
        PhoenixPreconditions.INSTANCE.setPhoenixInitialized(true);

        YCrashManager.setTag("phoenix_android_sdk_ver", "8.36.0");

        // Matches the RequiresApi level on reinsertBouncyCastleProvider; older devices keep their
        // existing provider list.
        if (!ClientBuilderFactory.isPreMarshmallow())
            reinsertBouncyCastleProvider();

        if (!startup.InitChecker.shouldSkipInit(application)) {
            // Only the auth manager lookup is timed, so p_init_ms measures manager creation alone;
            // when init is skipped this timer never starts.
            loadManagerTimer.start();
            AuthManagerImpl authManagerInstance = (AuthManagerImpl) AuthManagerImpl.getInstance(application);
            loadManagerTimer.stop();

            // The stored session is cleared on this thread before any account job is queued.
            authManagerInstance.clearStoredSession(application.getApplicationContext());
            scheduleAccountTasks(application, authManagerInstance);

            scheduleAccountUpdates(application, authManagerInstance);

            ApplicationObserver applicationObserver = new ApplicationObserver(application);

            applicationObserver.register();
        }

        coldStartTimer.stop();

        Map<String, Object> params = new HashMap<>();
        params.put(coldStartTimer.getName(), coldStartTimer.getElapsedTime());
        params.put(loadManagerTimer.getName(), loadManagerTimer.getElapsedTime());

        // Debuggable builds log the timing on every launch; other builds go through the sampled
        // logger with argument 5.
        if (PhoenixUtils.AppSecurityChecks.isDebuggable(application.getApplicationContext())) {
            AnalyticsLogger.getInstance().logEvent("phnx_cold_start_time", params);
        } else {
            AnalyticsLogger.getInstance().logSampledEvent("phnx_cold_start_time", params, 5);
        }

        PerformanceUtil.putCustomParam("phoenix_init", coldStartTimer.getElapsedTime());
    }

    /**
     * Copies the app-wide lock settings from AppLockManager into every account whose security
     * parameters are not yet backed up, then marks it backed up, so a later run leaves
     * already-copied accounts untouched. The settings are read once and shared by all accounts in
     * the batch.
     */
    private static void updateAccountFlags(AuthManagerImpl authManager, Application application) {

        List<PhoenixAccount> allAccounts = authManager.getAllAccounts();
        List<PhoenixAccount> accountsToBackup = new ArrayList<>();

        for (PhoenixAccount accountSession : allAccounts) {
            if (!((AccountSession) accountSession).isSecurityParamsBackedUp()) {
                accountsToBackup.add(accountSession);
            }
        }

        if (!accountsToBackup.isEmpty()) {
            AppLockManager appLockManager = AppLockManager.getInstance();
            boolean isAccountLockEnabled = appLockManager.isAccountLockRequired(application);
            boolean isAppLockEnabled = appLockManager.isAppLockRequired(application);
            long appLockTimeInterval = appLockManager.getAppLockInterval(application);
            long appLockBackgroundTime = appLockManager.getLastActiveTime(application);

            for (PhoenixAccount accountSession : accountsToBackup) {
                final AccountSession account = (AccountSession) accountSession;
                // Checked again before writing, so an account flagged since the list was built is
                // skipped.
                if (!account.isSecurityParamsBackedUp()) {
                    account.setAccountLockEnabled(isAccountLockEnabled);
                    account.setAppLockEnabled(isAppLockEnabled);
                    account.setAppLockTimeInterval(appLockTimeInterval);
                    account.setAppLockBackgroundTime(appLockBackgroundTime);
                    account.setSecurityParamsBackedUp(true);
                }
            }
        }
    }

    /**
     * Runs the three steps in sequence on one pool thread, each over the same list of active
     * accounts with a session.
     */
    private static void runAccountMaintenance(AuthManagerImpl authManager, Application application) {
        List<PhoenixAccount> accounts = authManager.getActiveAccountsWithSession();
        authManager.initAccountsForApplication(application, accounts);
        authManager.resumeActiveAccounts(application, accounts);
        authManager.registerDeviceForAccounts(application, accounts);
    }

    private static void runAccountCleanup(AuthManagerImpl authManager, Application application) {
        authManager.migrateLegacyAccount(application);
    }

    /**
     * Records device build fields as config properties. Core initialization waits for
     * onSuccess and runs only if the DCR client registration feature is enabled.
     * onComplete and onError do nothing, so a failed load never reaches it.
     */
    public static void initTelemetry(Application application) {
        PhoenixConfig.getInstance(application.getApplicationContext()).markMigrated();
        YConfig yConfig = YConfig.getInstance(application.getApplicationContext());
        yConfig.setProperty("phnx.manufacturer", Build.MANUFACTURER);
        yConfig.setProperty("phnx.brand", Build.BRAND);
        yConfig.setProperty("phnx.model", Build.MODEL);
        yConfig.setProperty("phnx.cpuabi", Build.CPU_ABI);
        yConfig.setProperty("phnx.device", Build.DEVICE);
        yConfig.setProperty("phnx.board", Build.BOARD);
        yConfig.registerListener(new ConfigListener() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(ConfigError configError) {

            }

            @Override
            public void onSuccess() {
                // Core initialization is moved off the config callback onto the shared pool.
                ThreadPoolExecutorSingleton.getInstance().execute(() -> initCoreIfDcrEnabled(application));
            }
        });
    }

    private static void initCoreIfDcrEnabled(Application application) {
        PhoenixConfig config = PhoenixConfig.getInstance(application.getApplicationContext());
        if (config.isFeatureEnabled(PhoenixConfig.ConfigFeature.DCR_CLIENT_REGISTRATION)) {
            PhoenixCoreInitializer.getInstance().initialize(application.getApplicationContext());
        }
    }

    /**
     * Only the last provider named BC is recorded, since the loop does not break. Example: BC at
     * array index 2 gives position 3, the same one-based slot it held; with no BC the index stays
     * -1, position 0 is out of range and Security appends the provider at the end. Removal and
     * insertion run under the Security class lock, so other code locking it never sees the list
     * without BC.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.M)
    private static void reinsertBouncyCastleProvider() {
        // Removes any existing Bouncy Castle provider and inserts ours at the same position
        int bouncyCastleProviderIndex = -1;
        final Provider[] providers = Security.getProviders();

        for (int i = 0; i < providers.length; ++i) {
            if ("BC".equals(providers[i].getName())) {
                bouncyCastleProviderIndex = i;
            }
        }

        synchronized (Security.class) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), bouncyCastleProviderIndex + 1);
        }
    }

}
