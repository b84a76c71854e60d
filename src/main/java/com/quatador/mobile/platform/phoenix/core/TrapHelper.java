/*
 * Coordinates account traps and privacy consent. Account trap configs are fetched by a
 * FidoTrapTask whose callbacks post back to a main-looper Handler. The fetch start is posted to
 * the same handler, so in this class the pending-guid set changes only on that thread. A fetched
 * config is stored on the account session, where getFirstTrapData reads it. createTrapDialog turns
 * a trap into a dialog whose action button opens the trap screen at the trap's handler URL. The
 * privacy methods ask the consent manager for a consent URI, passing sign-in and done URLs.
 * fetchPrivacyUri sends a local broadcast when a non-empty URI comes back.
 */
package com.quatador.mobile.platform.phoenix.core;

import privacy.ConsentManager;
import privacy.ConsentManager2;
import privacy.PrivacyAccount;
import privacy.ResultCallback2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for showing traps, fetching account traps and requesting privacy consent.
 */
class TrapHelper {

    @VisibleForTesting
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @VisibleForTesting
    Set<String> pendingAccountFetches = new HashSet<>();

    /**
     * Builds the local broadcast that fetchPrivacyUri sends after a non-empty privacy URI arrives.
     */
    static class TrapIntentBuilder {
        private String username;

        public TrapIntentBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Intent build2() {
            Intent intent = new Intent("com.quatador.mobile.phoenix.trap");
            // A null, empty or whitespace-only username is left off, so the broadcast then carries
            // no username extra.
            if (username != null && username.trim().length() != 0) {
                intent.putExtra("username", username);
            }
            return intent;
        }
    }

    private static void dismissDialog(FloatingNotificationDialog floatingNotificationDialog, View v) {
        floatingNotificationDialog.dismiss();
    }

    private void launchTrapIntent(FloatingNotificationDialog floatingNotificationDialog, Intent intent, View v) {
        startIntentAndDismiss(floatingNotificationDialog, intent);
    }

    private void fetchAccountTraps(AccountSession accountSession, Context context) {
        String accountId = accountSession.getGuid();
        // Fetches only once the trap check time has passed and only once per guid at a time, so
        // repeated calls don't start parallel requests.
        if (accountSession.isTrapCheckDue() && !pendingAccountFetches.contains(accountId)) {
            AnalyticsLogger.getInstance().logEvent("phnx_trap_retrieval_account_fetch_start", null);
            // The guid is marked pending before execute, so any call that arrives before the
            // callback finds it and returns.
            pendingAccountFetches.add(accountId);
            FidoTrapTask accountTrapsFetcher = createTrapFetcher(createFetchCallback(accountSession));
            accountTrapsFetcher.execute(context, accountId, accountSession.getAccountType());
        }
    }

    /**
     * Logs the enable click and starts the trap activity only while the dialog is still attached
     * to an activity. The dialog is dismissed in either case.
     */
    private void startIntentAndDismiss(FloatingNotificationDialog floatingNotificationDialog, Intent intent) {
        AnalyticsLogger.getInstance().logEvent("phnx_fido_trap_enable_clicked", null);
        if (floatingNotificationDialog.getActivity() != null) {
            floatingNotificationDialog.getActivity().startActivity(intent);
        }
        floatingNotificationDialog.dismiss();
    }

    FloatingNotificationDialog createTrapDialog(@NonNull Activity activity,
                                                @NonNull PhoenixAccount phoenixAccount,
                                                @NonNull TrapConfig.Trap trap) {
        // The trap intent is built once, before the dialog exists, and is captured by the second
        // button's listener.
        Intent intent = buildTrapIntent(activity, phoenixAccount, trap);
        final FloatingNotificationDialog dialog = NotificationDialogFactory.create(trap.getTitle(), trap.getSubtitle(), trap.getImageLink(),
                DrawableIds.trapDialogImage, DrawableIds.trapDialogImageFallback, false, true, trap.getSkipText(), null, trap.getActionText(), null);
        // The first button, which shows the trap's skip text, only dismisses. The second, which
        // shows the action text, launches the trap intent and then dismisses.
        dialog.setButton1Listener(v -> dismissDialog(dialog, v));
        dialog.setButton2Listener(v -> launchTrapIntent(dialog, intent, v));

        return dialog;
    }

    Intent buildTrapIntent(@NonNull Context context, @NonNull PhoenixAccount phoenixAccount, @NonNull TrapConfig.Trap trap) {
        // The trap's handler URL is passed through BaseUri.buildThemedUri before it becomes the
        // trap screen's URL. The account guid and origin "account" go along with it.
        Uri oemUri = Uri.parse(trap.getHandlerUrl());
        TrapActivity.IntentBuilder trapIntentBuilder = new TrapActivity.IntentBuilder();
        BaseUri baseUri =  new BaseUri(oemUri.buildUpon());
        trapIntentBuilder.setUrl(baseUri.buildThemedUri(context).build().toString());
        if (phoenixAccount != null) {
            trapIntentBuilder.setAccountId(phoenixAccount.getGuid());
        }
        trapIntentBuilder.setOrigin("account");


        return trapIntentBuilder.build(context);
    }

    @NonNull @VisibleForTesting
    Map<String, String> getPrivacyUrlParams(Context context) {
        Map<String, String> urlParams = new HashMap<>();
        String mobileExchangeUrl = BaseWebViewActivity.getMobileExchangeUrl(context);
        // Example: a mobile exchange URL of X gives signInUrl X/signIn. doneUrl is the web view
        // dismiss URL.
        urlParams.put("signInUrl", mobileExchangeUrl + "/signIn");
        urlParams.put("doneUrl", BaseWebViewActivity.getDismissUrl(context));
        return urlParams;
    }

    PrivacyAccount validAccountOrNull(PhoenixAccount userIdentity) {
        // An account without an identity access token is replaced by null, so consent calls get
        // null instead of that account.
        return (userIdentity != null && !TextUtils.isEmpty(((AccountSession) userIdentity).getIdentityAccessToken())) ? userIdentity : null;
    }

    /**
     * Asynchronously fetch account traps
     * @param context context to use during the fetch
     * @param accountSession account to fetch the traps
     */
    void fetchAccountTrapsAsync(Context context, AccountSession accountSession) {
        // The fetch is deferred to the main thread so that it touches pendingAccountFetches on the
        // same thread as the result handlers.
        mainHandler.post(() -> fetchAccountTraps(accountSession, context));
    }

    void fetchPrivacyUri(Context context, PrivacyAccount userIdentity, PhoenixAccount account) {
        // One params map, seeded with locale data, is shared by both callbacks, which add the
        // result details before logging.
        Map<String, Object> params = AnalyticsLogger.addLocale(null);
        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onSuccess(Uri uri) {
                // Null and Uri.EMPTY are both treated as empty: they are logged with p_code 1 and
                // send no broadcast. Any other URI is logged with p_code 0 and sends the trap
                // broadcast. That broadcast carries the account guid as username when an account
                // was given.
                if (uri != null && !uri.equals(Uri.EMPTY)) {
                    TrapIntentBuilder tyLaunchIntentBuilder = new TrapIntentBuilder();
                    if (account != null) {
                        tyLaunchIntentBuilder.setUsername(account.getGuid());
                    }
                    params.put("p_code", 0);
                    params.put("p_msg", "Valid URI Fetched");

                    LocalBroadcastManager.getInstance(context).sendBroadcast(tyLaunchIntentBuilder.build2());
                } else {
                    params.put("p_code", 1);
                    params.put("p_msg", "Empty URI Fetched");
                }
                AnalyticsLogger.getInstance().logEvent("phnx_trap_retrieval_privacy_fetch_success", params);
            }

            @Override
            public void onError(Exception e) {
                params.put("p_e_msg", e.getMessage());
                AnalyticsLogger.getInstance().logEvent("phnx_trap_retrieval_privacy_fetch_failure", params);
            }
        };
        Map<String, String> privacyUrlMap = getPrivacyUrlParams(context);
        ConsentManager.getInstance(context).requestConsent(userIdentity, privacyUrlMap, callback);
    }

    TrapConfig.Trap getFirstTrapData(AccountSession accountSession) {
        // Reads the config that a successful fetch stored on the session.
        TrapConfig trapConfig = accountSession.getAccountTraps();

        if (trapConfig != null && !trapConfig.getTraps().isEmpty()) {
            // A null config or an empty trap list returns null.
            return trapConfig.getTraps().get(0);
        }

        return null;
    }

    @VisibleForTesting
    FidoTrapTask createTrapFetcher(FidoTrapTask.TrapCallback callback) {
        return new FidoTrapTask(callback);
    }

    @VisibleForTesting
    FidoTrapTask.TrapCallback createFetchCallback(AccountSession account) {
        // Both callbacks hop to the main handler before they touch pendingAccountFetches or the
        // account session.
        return new FidoTrapTask.TrapCallback() {

            @Override
            public void onSuccess(TrapConfig trapConfig) {
                mainHandler.post(() -> handleFetchSuccess(account, trapConfig));
            }


            @Override
            public void onError(int errorCode) {
                mainHandler.post(()->handleFetchError(account, errorCode));
            }

            private void handleFetchSuccess(AccountSession account, TrapConfig trapConfig) {
                pendingAccountFetches.remove(account.getGuid());
                // On success the config is stored on the session; the check time is not changed
                // here.
                account.setAccountTraps(trapConfig);
                AnalyticsLogger.getInstance().logEvent("phnx_trap_retrieval_account_fetch_success", null);
            }

            private void handleFetchError(AccountSession account, int errorCode) {
                pendingAccountFetches.remove(account.getGuid());
                // Example: with minCheckIntervalMillis of 60000, a failure at time T sets the
                // account's trap check time to T + 60000. The Date round trip returns the same
                // millisecond value.
                long accountTrapsCheckTime = new Date(System.currentTimeMillis() + TrapConfig.minCheckIntervalMillis).getTime();
                account.setAccountTrapsCheckTime(accountTrapsCheckTime);
                AnalyticsLogger.getInstance().logError("phnx_trap_retrieval_account_fetch_failure", errorCode, "fetch account traps api call failed");
            }
        };
    }

    void updateAccount(Context context, String accountId, Map<String, String> map) {
        // A missing account, or one without an identity access token, reaches updateConsent as
        // null.
        PhoenixAccount userIdentity = AuthManagerImpl.getInstance(context).getAccountById(accountId);
        ConsentManager.getInstance(context).updateConsent(validAccountOrNull(userIdentity), map);
    }

    void prefetchPrivacy(Context context, PhoenixAccount phoenixAccount) {
        PrivacyAccount account = validAccountOrNull(phoenixAccount);
        Map<String, String> urlParams = getPrivacyUrlParams(context);
        ConsentManager2 consentManager2 = ConsentManager.getInstance(context);

        // Uses the same URL parameters as fetchPrivacyUri. Success ignores the returned URI and
        // only calls setConsent with false for the account. Errors are dropped.
        consentManager2.requestConsent(account, urlParams, new ResultCallback2() {
            @Override
            public void onSuccess(@Nullable Uri uri) {
                consentManager2.setConsent(account, false);
            }

            @Override
            public void onError(Exception e) {}
        });
    }

}
