/*
 * Builds, posts and cancels the SDK's auth notifications and manages the channel they use. Every
 * post goes through notifyWithCompat under the fixed tag account_auth_notification_tag, and
 * cancelAuthNotification uses that same tag with an id from authNotificationId, so a notification
 * is only cancellable by name if it was posted with that id. The channel id
 * phoenix_sdk_notification_channel is shared by the channel creation, lookup and importance
 * methods. showNotification either posts at once with a local large icon or waits for a remote
 * icon to load; the other helpers work out expiry, pick the small icon, decide visibility and log
 * notification analytics.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AuthNotificationHelper {
    static void notifyNotification(Context context, int id, Notification notification) {
        notifyWithCompat(context, id, notification);
    }

    /**
     * Cancels through the platform NotificationManager, but with the same tag that
     * notifyWithCompat posts under, so the two must stay in step.
     */
    public static void cancelAuthNotification(Context context, String name) {
        int id = authNotificationId(name);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("account_auth_notification_tag", id);
    }

    /**
     * The same name always gives the same id, because String.hashCode is deterministic; for
     * example, "x" and "authx" both hash the string "authx" and so share an id.
     */
    public static int authNotificationId(String authenticator) {
        return ("auth" + authenticator).hashCode();
    }

    /**
     * On API 26 or above, get the notification importance of the Phoenix SDK channel, or 0 if notifications are disabled.
     * Returns -1 if the channel does not exist or when running below API 26.
     */
    public static int getChannelImportance(Context context) {
        // Channels exist only from Oreo on, so older devices always get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Disabled app notifications win over any channel setting and report IMPORTANCE_NONE,
            // which is 0.
            if (!manager.areNotificationsEnabled()) {
                return NotificationManager.IMPORTANCE_NONE;
            }

            NotificationChannel channel = manager.getNotificationChannel("phoenix_sdk_notification_channel");

            if (channel != null) {
                return channel.getImportance();
            } else {
                //  No channel defined at all yet.
                return -1;
            }
        } else {
            return -1;
        }
    }

    static int getNotificationIcon(Context context) {
        // Looks up a drawable named app_push_notification_icon in the host app's package;
        // getIdentifier returns 0 when there is none.
        int resId = context.getResources().getIdentifier("app_push_notification_icon", "drawable", context.getPackageName());

        // The default icon is used when the boolean resource forces it or the lookup found
        // nothing.
        if (context.getResources().getBoolean(BoolRes.forceDefaultNotificationIcon) || resId == 0) {
            //  Fall back to the default notification icon
            resId = DrawableIds.defaultNotificationIcon;
        }

        return resId;
    }

    static long getRemainingMillis(Date expireTime) {
        if (expireTime == null) {
            // With no expiry time, a fixed 15 minutes is reported, which is 15 * 60 * 1000 =
            // 900,000 ms.
            return 15 * 60 * 1000;
        }

        long millis = expireTime.getTime() - new Date().getTime();
        // Negative values are clamped, so a time 5,000 ms in the past gives 0 and isExpired treats
        // it the same as a time exactly now.
        return millis <= 0 ? 0 : millis;
    }

    static void createNotificationChannel(Context context) {
        // Below Oreo there is no channel API, so nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Skip apps whose targetSdkVersion is below Oreo
        try {
            PackageManager pm = context.getPackageManager();
            String pn = context.getPackageName();
            if (null != pm && null != pn && !pn.isEmpty()) {
                PackageInfo pi = pm.getPackageInfo(pn, 0);
                // An app that targets below Oreo gets no channel. If the package lookup throws,
                // the error is swallowed and the channel is still created.
                if (null != pi
                        && null != pi.applicationInfo
                        && pi.applicationInfo.targetSdkVersion < Build.VERSION_CODES.O) {
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // ignore
        }

        // create the channel with high importance
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one read by hasNotificationChannel and getChannelImportance; the
        // name and description come from the SDK's string resources.
        NotificationChannel channel = new NotificationChannel("phoenix_sdk_notification_channel", context.getString(R.string.notificationChannelName), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.notificationChannelDescription));
        channel.enableLights(true);
        channel.enableVibration(true);
        // VISIBILITY_PRIVATE keeps the notification's content hidden on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    public static boolean hasNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("phoenix_sdk_notification_channel");
        return channel != null;
    }

    static boolean isExpired(Date expireTime) {
        return getRemainingMillis(expireTime) == 0;
    }

    /**
     * The notification is posted only from the bitmap callback, so nothing shows until the load
     * finishes. The builder is finished inside that callback.
     */
    private static void loadLargeIconAndNotify(final Context context, String icon, final NotificationCompat.Builder builder, final int notificationId) {
        //  Load large icon
        ImageLoader.loadBitmap(NetworkClient.getInstance(context).getOkHttpClient(), icon, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // A failed load falls back to the local drawable bitmap, so a notification is
                // still posted.
                if (bitmap == null) {
                    bitmap = UiUtils.loadDrawableBitmap(context);
                }
                bitmap = BitmapUtil.getInstance().toCircleBitmap(bitmap);
                Notification notification = builder.setLargeIcon(bitmap).
                        build();
                notifyNotification(context, notificationId, notification);
            }
        });
    }

    /**
     * Copies selected fields from the payload into short analytics keys. With null data, the event
     * is still logged with an empty map.
     */
    static void logNotificationEvent(Context context, String eventName, JSONObject data) {
        Map<String, Object> map = new HashMap<>();
        if (data != null) {
            map.put("p_nid", data.optString("notification_id"));

            // optString gives "" for a missing key, so p_mid is added only when a message id is
            // actually present.
            String messageId = data.optString("message_id");
            //  Optional parameter
            if (!TextUtils.isEmpty(messageId)) {
                map.put("p_mid", messageId);
            }

            map.put("p_prd_id", data.optString("producer_id"));
            map.put("p_tgt_ty", data.optString("target_type"));
            map.put("p_dvc_id", PhoenixUtils.DeviceInfo.getDeviceId(context));

            if (!TextUtils.isEmpty(data.optString("timestamp"))) {
                long currentTimestamp = System.currentTimeMillis();
                long timestamp = Long.parseLong(data.optString("timestamp"));
                // Elapsed time is in the same units as currentTimeMillis. For example, now 10,000
                // and timestamp 9,400 give 600. A timestamp equal to or ahead of now is logged as
                // 1.
                if (currentTimestamp > timestamp) {
                    long elapsedTime = currentTimestamp - timestamp;
                    map.put("p_t_elap", elapsedTime);
                } else {
                    map.put("p_t_elap", 1L);
                }
            }
        }

        AnalyticsLogger.getInstance().logEvent(eventName, map);
    }

    private static void notifyWithCompat(Context context, int id, Notification notification) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The tag must match the one passed to cancel in cancelAuthNotification.
        manager.notify("account_auth_notification_tag", id, notification);
    }

    //  Returns true unless the theme is fullScreen
    public static boolean isNotFullScreen(String theme) {
        // A null theme counts as not full screen and returns true.
        return !"fullScreen".equals(theme);
    }

    public static boolean shouldShowNotification(Context context) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        // After the lock time has expired, the app must also be in the foreground; otherwise the
        // trap manager's answer alone decides.
        if (AppLockManager.getInstance().isLockTimeExpired(context)) {
            return authManager.getTrapManager().canShowNotification() && UiUtils.isAppInForeground(context);
        } else {
            return authManager.getTrapManager().canShowNotification();
        }
    }

    public static void showNotification(Context context, int notificationId, String icon, NotificationCompat.Builder builder) {
        // With no icon URL, the notification is posted at once with a circle-cropped local
        // drawable; with a URL, posting is left to the asynchronous loader.
        if (icon == null) {
            Bitmap bitmap = UiUtils.loadDrawableBitmap(context);
            Notification notification = builder.setLargeIcon(BitmapUtil.getInstance().toCircleBitmap(bitmap)).
                    build();
            notifyWithCompat(context, notificationId, notification);
        } else {
            loadLargeIconAndNotify(context, icon, builder, notificationId);
        }
    }
}
