/*
 * Builds the intents and the notification used for account authentication prompts.
 * createActionIntent wraps a yes or no answer in a PendingIntent that carries the account guid and
 * paths. createNotificationActivityIntent prepares the screen opened on tap, and
 * createNotification attaches that activity intent to a notification for the account found by
 * guid. createAckIntent targets the auth service directly with an acknowledgement action.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

class NotificationHelper {

    /**
     * Any action other than the yes action is treated as no and takes the no path with request
     * code 2; yes uses request code 1, so the two PendingIntents stay separate, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code and action.
     */
    static PendingIntent createActionIntent(Context context, String action, AuthNotificationInfo authNotificationInfo) {
        Intent intent = new Intent();
        intent.putExtra("guid", authNotificationInfo.getGuid());
        intent.setAction(action);
        intent.putExtra("path", authNotificationInfo.getPath());

        int requestCodePending = 2;
        if ("com.yahoo.android.account.auth.yes".equals(action)) {
            intent.putExtra("actionPath", authNotificationInfo.getYesV3Path());
            requestCodePending = 1;
        } else {
            intent.putExtra("actionPath", authNotificationInfo.getNoV3Path());
        }

        PendingIntent pendingIntent;
        // From Android O on, the intent is delivered as a broadcast to NotificationReceiver; on
        // older versions it starts AccountKeyAuthService directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setClass(context, NotificationReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCodePending,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent.setClass(context, AccountKeyAuthService.class);
            pendingIntent = PendingIntent.getService(
                    context,
                    requestCodePending,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        return pendingIntent;
    }

    /**
     * The content request code is derived from the guid, so each account gets its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when the same account is
     * notified again; the named channel is used only on O and later, and only when it already
     * exists.
     */
    static NotificationCompat.Builder createNotification(Context context, Intent activityIntent, String guid, String ticker) {
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AuthNotificationHelper.hasNotificationChannel(context)) {
            mBuilder = new NotificationCompat.Builder(context, "phoenix_sdk_notification_channel");
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }
        final AuthManagerImpl am = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        final PhoenixAccount authenticatedAccount = am.getAccountByGuid(guid);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                AuthNotificationHelper.authNotificationId(guid),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        ).setSmallIcon(AuthNotificationHelper.getNotificationIcon(context))
                .setContentTitle(authenticatedAccount.getGuid())
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(context.getResources().getColor(ColorIds.primary))
                .setAutoCancel(true);
        return mBuilder;
    }

    /**
     * Explicit intent to the auth service with the ack action; isExpired travels as a boolean
     * extra beside the guid and ack path.
     */
    static Intent createAckIntent(@NonNull Context context, @NonNull String guid, @NonNull String ackPath, boolean isExpired) {
        Intent intent = new Intent(context, AccountKeyAuthService.class);
        intent.setAction("com.yahoo.android.account.auth.ack");
        intent.putExtra("guid", guid);
        intent.putExtra("ackPath", ackPath);
        intent.putExtra("isExpired", isExpired);
        return intent;
    }

    /**
     * show_partial_screen is true when AuthNotificationHelper.isNotFullScreen reports the display
     * type as not full screen.
     */
    static Intent createNotificationActivityIntent(@NonNull Context context, String userName, String channelId, String path, String displayType) {
        Intent activityIntent = new Intent(context, AccountKeyNotificationActivity.class);
        activityIntent.putExtra("userName", userName);
        activityIntent.putExtra("show_partial_screen", AuthNotificationHelper.isNotFullScreen(displayType));
        activityIntent.putExtra("path", path);
        activityIntent.putExtra("channel", channelId);
        return activityIntent;
    }
}
