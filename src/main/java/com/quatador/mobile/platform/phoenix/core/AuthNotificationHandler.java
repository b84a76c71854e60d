/*
 * Turns incoming push payloads into account actions. handleNotification branches on the action
 * field: a clear request cancels the notification and the pending text, a profile update refetches
 * the user profile, and anything else is parsed as an AuthNotificationInfo. That info goes first
 * to startAuthService along with its expired flag. Unexpired, non-silent requests then reach
 * showAuthNotification, which stores the raw payload on an active account session and either
 * starts AccountKeyNotificationActivity or posts a system notification. A SessionClearRunnable,
 * posted on the main looper for the time left until expiry, later clears both.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import strings.StringUtils;

class AuthNotificationHandler {

    private Context context;

    AuthNotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Yes and no buttons are added only when the device is unlocked, the app lock has not expired,
     * and both paths are non-empty. Otherwise the notification is built without buttons. It is
     * posted only if the guid matches a known account.
     */
    private void showNotification(Intent intent, String guid, AuthNotificationInfo authInfo) {

        PendingIntent yesActionIntent = null;
        PendingIntent noActionIntent = null;

        NotificationCompat.Builder builder = NotificationHelper.createNotification(context, intent, guid, authInfo.getAlert());
        if (!UiUtils.isDeviceLocked(context) && !AppLockManager.getInstance().isLockTimeExpired(context)) {
            if (!StringUtils.isEmpty(authInfo.getYesV3Path()) &&
                    !StringUtils.isEmpty(authInfo.getNoV3Path())) {
                yesActionIntent = NotificationHelper.createActionIntent(context, "com.yahoo.android.account.auth.yes", authInfo);
                noActionIntent = NotificationHelper.createActionIntent(context, "com.yahoo.android.account.auth.no", authInfo);
            }

            if (yesActionIntent != null && noActionIntent != null) {
                // No is added before yes, which sets their order on the notification.
                builder.addAction(
                        DrawableResourceIds.noActionIcon,
                        context.getResources().getString(StringResourceIds.noActionLabel),
                        noActionIntent)
                        .addAction(
                                DrawableResourceIds.yesActionIcon,
                                context.getResources().getString(StringResourceIds.yesActionLabel),
                                yesActionIntent);
            }
        }

        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        PhoenixAccount account = authManager.getAccountByGuid(guid);
        // Only show the notification for a known account.
        if (account != null) {
            int requestId = AuthNotificationHelper.authNotificationId(guid);
            AuthNotificationHelper.showNotification(context, requestId, account.getUsername2(), builder);
        }
    }

    /**
     * Returns null when the key is missing, so such payloads fall through to auth-info parsing in
     * handleNotification.
     */
    private String getAction(JSONObject jsonData) {
        String action = null;
        try {
            action = jsonData.getString("action");
        } catch (JSONException ignore) {
        }
        return action;
    }

    /*
    Starts the ack service, then shows the notification unless it has expired or is silent.
     */
    @VisibleForTesting
    void handleAuthInfo(AuthNotificationInfo authInfo) {

        // Computed before the ack call, so the service is told whether the request arrived after
        // its expiry.
        boolean isExpired = AuthNotificationHelper.isExpired(authInfo.getExpiryTime());

        startAuthService(authInfo, isExpired);

        // Expired requests are passed to the ack service but never displayed.
        if (isExpired) return;

        if (!authInfo.isSilent()) {
            showAuthNotification(authInfo);
        }
    }

    /**
     * A null payload is ignored. A JSONException from parsing an auth notification is logged and
     * dropped here, while the two other branches catch their own.
     */
    void handleNotification(JSONObject jsonData) {
        if (jsonData == null) {
            return;
        }
        try {
            String action = getAction(jsonData);
            if ("clearNotification".equals(action)) {
                handleClearSession(jsonData);
            } else if ("updateUserProfile".equals(action)){
                handleUserProfileUpdate(jsonData);
            } else {
                AuthNotificationInfo authInfo = AuthNotificationInfo.parse(jsonData.toString());
                handleAuthInfo(authInfo);
            }
        } catch (JSONException e) {
            PhoenixUtils.Logger.logDebug("AuthNotificationHandler", "Exception thrown while parsing Auth notification");
        }
    }

    @VisibleForTesting
    void handleClearSession(JSONObject jsonData) {
        try {
            AuthInfo authInfo = AuthInfo.fromJson(jsonData);
            AuthNotificationHelper.cancelAuthNotification(context, authInfo.getAccountGuid());
            AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
            AccountSession account = (AccountSession) authManager.getAccountByGuid(authInfo.getAccountGuid());
            if (account != null) {
                account.clearPendingNotif();
            }
        } catch (JSONException e) {
            PhoenixUtils.Logger.logDebug("AuthNotificationHandler", "Exception thrown while parsing clear session notification :" + e.getMessage());
        }
    }

    @VisibleForTesting
    void handleUserProfileUpdate(JSONObject jsonData) {
        try {
            AuthInfo authInfo = AuthInfo.fromJson(jsonData);
            AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
            AccountSession accountSession = (AccountSession) authManager.getAccountByGuid(authInfo.getAccountGuid());
            // The profile is fetched only for an active session that has an access token and a
            // non-empty identity access token.
            if (accountSession != null && accountSession.hasAccessToken() && accountSession.isActive()) {
                String identityAccessToken = accountSession.getIdentityAccessToken();
                if (!TextUtils.isEmpty(identityAccessToken)) {
                    accountSession.fetchUserProfile(context, null);
                }
            }
        } catch (JSONException e) {
            PhoenixUtils.Logger.logDebug("AuthNotificationHandler", "Exception thrown while parsing fetch user profile :" + e.getMessage());
        }
    }

    @VisibleForTesting
    void postDelayed(Runnable runnable, long delay) {
        // A new Handler on the main looper is created for each call, so the runnable runs on the
        // main thread after delay milliseconds.
        Handler handler = new Handler(context.getMainLooper());
        handler.removeCallbacks(null);
        handler.postDelayed(runnable, delay);
    }

    /**
     * Starts the ack service with the notification's ack id, if it has one.
     */
    @SuppressLint("NewApi")
    @VisibleForTesting
    void startAuthService(AuthNotificationInfo authInfo, boolean expired) {
        // optString returns an empty string for a missing ack, so a payload without one starts no
        // service.
        if (!StringUtils.isEmpty(authInfo.getAckId())) {
            Intent service = NotificationHelper.createAckIntent(context, authInfo.getGuid(), authInfo.getAckId(), expired);
            AccountKeyAuthService.enqueue(context, service);
        }
    }

    @VisibleForTesting
    void showAuthNotification(AuthNotificationInfo authInfo) {
        String guid = authInfo.getGuid();

        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        AccountSession session = (AccountSession) authManager.getAccountByGuid(guid);
        // Nothing is shown for unknown or inactive accounts, although startAuthService has already
        // run in handleAuthInfo.
        if (session == null || !session.isActive()) {
            return;
        }
        // Stores the full raw payload, because toString returns the original JSON text.
        session.setPendingNotifText(authInfo.toString());

        Intent intent = new Intent(context, AccountKeyNotificationActivity.class);
        // Despite the key name, the value stored is the session guid.
        intent.putExtra("userName", session.getGuid());
        intent.putExtra("channel", "push");
        if (!StringUtils.isEmpty(authInfo.getPath())) {
            intent.putExtra("path", authInfo.getPath());
        }
        // When this is true, the request goes to the activity with a partial-screen flag derived
        // from the display type; otherwise only a system notification is posted.
        if (AuthNotificationHelper.shouldShowNotification(context)) {
            intent.putExtra("show_partial_screen", AuthNotificationHelper.isNotFullScreen(authInfo.getDisplayType()));
            // Launch from the current context if there is one, otherwise show a notification.
            Context currentContext = authManager.getActivityTracker().getActivity();
            launchNotificationActivity(currentContext, intent, guid, authInfo);
        } else {
            showNotification(intent, guid, authInfo);
        }

        // After expiry clear pending notification
        postDelayed(
                new SessionClearRunnable(context, guid),
                AuthNotificationHelper.getRemainingMillis(authInfo.getExpiryTime()));
    }

    /**
     * The context parameter shadows the field. A null context means there is no current activity,
     * so the system notification is used instead.
     */
    void launchNotificationActivity(Context context, Intent intent, String guid, AuthNotificationInfo authInfo) {
        if (context != null) {
            context.startActivity(intent);
        } else {
            showNotification(intent, guid, authInfo);
        }
    }

    // Cancels the notification and clears the account's pending notification.
    static class SessionClearRunnable implements Runnable {

        private final String accountGuid;
        private Context context;

        SessionClearRunnable(Context context, String accountGuid) {
            this.accountGuid = accountGuid;
            this.context = context;
        }

        @Override
        public void run() {
            // Looks the account up again at run time, so an account removed during the delay only
            // has its notification cancelled.
            AuthNotificationHelper.cancelAuthNotification(this.context, this.accountGuid);
            AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(this.context);
            AccountSession account = (AccountSession) authManager.getAccountByGuid(this.accountGuid);
            if (account != null) {
                account.clearPendingNotif();
            }
        }
    }
}
