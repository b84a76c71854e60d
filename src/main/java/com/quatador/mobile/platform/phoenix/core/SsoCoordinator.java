/*
 * Runs single sign-on for every unregistered account on a background AsyncTask. It sends a started
 * broadcast, obtains a cookie if needed, syncs each account by one of two paths, then sends a
 * finished broadcast and caches the accounts. Each path waits on a ConditionVariable for every
 * asynchronous callback, so the worker thread blocks until each step reports back. The ssoActive
 * flag carries the first step's outcome from the callbacks to the waiting thread. previousUsername
 * is captured in startSync and later compared with the current account to detect a change.
 */
package com.quatador.mobile.platform.phoenix.core;

import threading.MainThreadExecutor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SsoCoordinator {
    /**
     * Set only in startSync. If startSync never ran, it stays null, so no previous_username extra
     * is added and any non-empty current account counts as changed.
     */
    private String previousUsername;
    //  Written from the SSO callbacks and read after the wait on the condition variable
    @VisibleForTesting
    boolean ssoActive;

    @VisibleForTesting
    static class SyncAccountsTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            // The argument order must match the execute call in startSync: the coordinator first,
            // then the context.
            SsoCoordinator coordinator = (SsoCoordinator) objects[0];
            Context context = (Context) objects[1];
            AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

            boolean needsMigration = MigrationHelper.needsMigration(context);

            // When migration is needed, the cached accounts are restored before syncing.
            // needsMigration is also passed on as forceSync, so accounts that go through
            // syncFromPhoenix log recovery events rather than SSO events.
            if (needsMigration) {
                authManager.restoreCachedAccounts();
            }
            coordinator.sendSsoStartedBroadcast(context);
            coordinator.ensureTokenPresent(context);
            coordinator.syncAllAccounts(context, needsMigration);

            // After a migration, the cached username becomes the current account, so the finished
            // broadcast compares against it.
            if (needsMigration) {
                //  Make the cached username the current account
                String username = authManager.getCachedUsername();
                if (!TextUtils.isEmpty(username)) {
                    AccountUtils.setCurrentAccountName(context, username);
                }
            }

            // The default-account selection runs with forceSync true through MainThreadExecutor.
            MainThreadExecutor.post(() -> coordinator.refreshAccountsCache(context, true));
            coordinator.sendSsoFinishedBroadcast(context);

            authManager.cacheAccounts();

            // The cached list is removed only after cacheAccounts has run for this pass.
            if (MigrationHelper.shouldRemoveCachedAccountsList()) {
                //  Remove the cached accounts list from the preferences
                PhoenixHelper.PhoenixPrefs.removePhoenixPref(context, "phnx_cached_accounts_list");
            }

            return null;
        }
    }

    /**
     * Starts syncing the accounts in the background.
     *
     * @param context Any context
     */
    @Deprecated
    public void startSync(Context context) {
        // The username is captured before the task starts, so the finished broadcast can report
        // what it was.
        previousUsername = AccountUtils.getStoredUsername(context);
        new SyncAccountsTask().execute(this, context);
    }

    void sendSsoFinishedBroadcast(Context context){
        Intent ssoFinishedIntent = new Intent("com.quatador.mobile.phoenix.accounts.sso.finished");
        String username = AccountUtils.getCurrentAccountName(context);
        // The extra is added only when the earlier name is non-empty and differs from the current
        // one. For example, "a" then "b" adds "a"; "a" then a null current account also adds "a".
        if (!TextUtils.isEmpty(previousUsername) && !previousUsername.equals(username)) {
            ssoFinishedIntent.putExtra("previous_username", previousUsername);
        }
        // Setting the package limits delivery to receivers in this app.
        ssoFinishedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(ssoFinishedIntent);
    }

    void sendSsoStartedBroadcast(Context context){
        Intent ssoStartedIntent = new Intent("com.quatador.mobile.phoenix.accounts.sso.started");
        ssoStartedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(ssoStartedIntent);
    }

    @VisibleForTesting
    void syncAllAccounts(Context context, boolean needsMigration) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        // Every account is synced before any traps are fetched, so the trap check sees each
        // account's state after its sync.
        List<PhoenixAccount> accounts = authManager.getUnregisteredAccounts();
        for (PhoenixAccount account : accounts) {
            syncAccount(context, account, needsMigration);
        }

        //  Hand every active account that has an access token to the sync handler.
        for (PhoenixAccount account : accounts) {
            // Each account is cast to AccountSession, so the list must hold only that type or a
            // ClassCastException is thrown.
            if (((AccountSession)account).hasAccessToken() && account.isActive()) {
                authManager.getFidoHelper().fetchAccountTrapsAsync(context, (AccountSession) account);
            }
        }
    }

    void syncAccount(Context context, @NonNull PhoenixAccount account, boolean forceSync) {
        AccountSession accountImpl = (AccountSession) account;
        String username = accountImpl.getUsername();
        String deviceSecret = accountImpl.getDeviceSecret2();

        //  With both username and device secret, sync from Phoenix; otherwise sync from ASDK.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(deviceSecret)) {
            syncFromAsdk(context, account);
        } else {
            syncFromPhoenix(context, account, forceSync);
        }
    }

    @VisibleForTesting
    void refreshAccountsCache(Context context, boolean forceSync) {
        AutoSignInManager.selectDefaultAccountToLoginIfNeeded(context, forceSync);
    }

    //  Is the current account different from the one stored before the sync?
    boolean hasAccountChanged(Context context) {
        String username = AccountUtils.getCurrentAccountName(context);
        // An empty current account never counts as a change. For example, previous "a" and current
        // "a" gives false, and current "b" gives true.
        return !TextUtils.isEmpty(username) && !username.equals(previousUsername);
    }

    /**
     * Runs up to three blocking steps. First it fetches credentials. Then, only if the account is
     * enabled, it signs in to ASDK SSO. Finally, when the account-type check holds and there is no
     * device secret, it fetches the SSO session. isRecovery only picks which analytics events are
     * logged.
     */
    private void syncFromPhoenix(Context context, @NonNull final PhoenixAccount account, final boolean isRecovery) {
        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        AnalyticsLogger analytics = AnalyticsLogger.getInstance();

        long start = System.currentTimeMillis();
        // Reset so that a true value left over from an earlier account cannot skip this account's
        // checks.
        ssoActive = false;
        final ConditionVariable done = new ConditionVariable();

        analytics.logEvent("phnx_to_phnx_sso_start", null);

        AccountSession accountImpl = (AccountSession) account;
        accountImpl.fetchCredentialsAndNotify(context, new SuccessCallback() {
            @Override
            public void onError(int errno) {
                if (isRecovery) {
                    analytics.logError("phnx_authenticator_recovery_fail", errno, null);
                } else {
                    analytics.logError("phnx_to_phnx_sso_failure", errno, null);
                }

                done.open();
                ssoActive = false;
            }

            @Override
            public void onSuccess() {
                if (isRecovery) {
                    analytics.logEvent("phnx_authenticator_recovery_success", null);
                } else {
                    analytics.logEvent("phnx_to_phnx_sso_success", null);
                }

                // A disabled account has its access revoked, and ssoActive stays false, so no ASDK
                // sign-in follows.
                if (!((AccountSession)account).isEnabled()) {
                    //  If account is not enabled, then disable account
                    analytics.logEvent("phnx_to_phnx_sso_disable", null);
                    ((AccountSession)account).revokeAccess(context, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            done.open();
                            ssoActive = false;
                        }

                        @Override
                        public void onPreconditionRequired(Runnable r) {
                            // The precondition runnable runs before the waiting thread is
                            // released.
                            r.run();
                            done.open();
                            ssoActive = false;
                        }
                    }, true);

                } else {
                    ssoActive = true;
                    done.open();
                }
            }
        });
        // block waits for any callback to open the condition; close then resets it so the same
        // variable can be waited on again in the next step.
        done.block();
        done.close();

        if (ssoActive) {
            //  sign in to asdk
            accountImpl.signInToAsdkSso(context, new SuccessCallback() {
                @Override
                public void onError(int i) {
                    done.open();
                }

                @Override
                public void onSuccess() {
                    done.open();
                    // The account-changed broadcast is sent only when the ASDK sign-in succeeds.
                    sendAccountChangedBroadcast(account, context);
                }
            });
            done.block();
            done.close();

            //  Fetch session after SSO flow complete.
            if (authManager.isYahooAccountType() && TextUtils.isEmpty(accountImpl.getDeviceSecret())) {
                accountImpl.fetchSsoSession(context, new SuccessCallback() {
                    @Override
                    public void onError(int i) {
                        done.open();
                    }
                    @Override
                    public void onSuccess() {
                        done.open();
                    }
                });
                done.block();
            }
        }

        // The duration covers all the blocking waits and is logged on both success and failure.
        long end = System.currentTimeMillis();
        long totalTime = end - start;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("p_dur", totalTime);
        AnalyticsLogger.getInstance().logEvent("phnx_phoenix_to_phoenix_sso_time", paramMap);
    }

    /**
     * Works like syncFromPhoenix, but starts with an identity exchange. After the ASDK sign-in it
     * always signs the account out, whether or not that sign-in succeeded. An account with no
     * device secret returns before any event is logged, including the timing event.
     */
    private void syncFromAsdk(Context context, @NonNull final PhoenixAccount account) {
        final AnalyticsLogger analytics = AnalyticsLogger.getInstance();

        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

        String deviceSecret = ((AccountSession)account).getDeviceSecret();
        if (TextUtils.isEmpty(deviceSecret)) {
            //  This account has no device secret for ASDK SSO
            return;            }

        long start = System.currentTimeMillis();
        final ConditionVariable done = new ConditionVariable();

        ssoActive = false;
        analytics.logEvent("asdk_to_phnx_sso_start", null);

        ((AccountSession) account).exchangeIdentity(context, new SuccessCallback() {
            @Override
            public void onError(int errno) {
                analytics.logError("asdk_to_phnx_sso_failure", errno, null);

                done.open();
                ssoActive = false;
            }

            @Override
            public void onSuccess() {
                analytics.logEvent("asdk_to_phnx_sso_success", null);

                if (!((AccountSession)account).isEnabled()) {
                    //  If account is not enabled, then disable account
                    analytics.logEvent("asdk_to_phnx_sso_disable", null);
                    ((AccountSession)account).revokeAccess(context, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            done.open();
                            ssoActive = false;
                        }

                        @Override
                        public void onPreconditionRequired(Runnable r) {
                            r.run();
                            done.open();
                            ssoActive = false;
                        }
                    }, true);
                } else {
                    ssoActive = true;
                    done.open();
                }
            }
        });
        done.block();
        done.close();

        if (ssoActive) {
            ((AccountSession) account).signInToAsdkSso(context, new SuccessCallback() {
                @Override
                public void onError(int i) {
                    done.open();
                }

                @Override
                public void onSuccess() {
                    done.open();

                    // An empty push token is logged as an error, but the device is still
                    // registered with it.
                    if (TextUtils.isEmpty(authManager.getPushToken())) {
                        //  If push token is empty or nil, then log it.
                        AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null_or_empty_SSOManager_asdkToPhoenixSSO", authManager.getPushToken());
                    }

                    //  Register the device for the account.
                    authManager.registerDeviceForAccount(account, true);

                    sendAccountChangedBroadcast(account, context);
                }
            });
            done.block();
            done.close();

            // The sign-out runs after the sign-in wait, whichever callback fired.
            account.signOut(context, new LegacyCallback() {
                @Override
                public void onError(int i) {
                    done.open();
                }

                @Override
                public void onSuccess() {
                    done.open();
                }
            });
            done.block();
        }

        long end = System.currentTimeMillis();
        long totalTime = end - start;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("p_dur", totalTime);
        AnalyticsLogger.getInstance().logEvent("phnx_asdk_to_phoenix_sso_time", paramMap);
    }

    private void sendAccountChangedBroadcast(PhoenixAccount account, Context context) {
        Intent intent = new Intent("com.quatador.mobile.phoenix.account.set.changed");
        // The username extra comes from getUsername2, not getUsername.
        intent.putExtra("username", account.getUsername2());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @VisibleForTesting
    void ensureTokenPresent(Context context) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        if (!authManager.isYahooAccountType()) {
            return;
        }

        ConditionVariable requestCompleted = new ConditionVariable();
        if (TextUtils.isEmpty(authManager.getFscCookie())) {
            authManager.requestFscCookie(null, requestCompleted);
            requestCompleted.block();
        }
    }

}
