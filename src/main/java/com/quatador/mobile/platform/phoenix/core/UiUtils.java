package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility functions to more efficiently manage user interface components.
 */
class UiUtils {

    /**
     * Check if an exception or any of its causes are an instance of particular exception class.
     *
     * @param e - Exception to check
     * @param c - Class used for matching
     * @return - true if e or any of its causes is an instance of c, false otherwise
     */
    static boolean hasCause(@NonNull final Throwable e, @NonNull final Class<? extends Throwable> c) {
        Throwable cause;
        // e itself is checked first, then each cause in turn; the walk ends with false when
        // getCause returns null.
        if (c.isInstance(e)) {
            return true;
        }

        cause = e.getCause();
        while (null != cause) {
            if (c.isInstance(cause)) {
                return true;
            }

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Checks whether an exception message contains the given text.
     *
     * @param e Exception to check
     * @param m Target message to be matched
     * @return true if e's message contains m, false otherwise
     */
    static boolean messageContains(@NonNull final Exception e, @NonNull final String m) {
        // A null message never matches, so this returns false rather than throwing.
        return e.getMessage() != null && e.getMessage().contains(m);
    }

    /**
     * Attempts to prevent the contents of the specified Activity from being captured as a:
     *   - screenshot
     *   - screen recording
     *   - screen mirroring or any kind of casting
     *
     * @param activity the activity that we are trying to prevent from getting screen captured
     */
    static void setSecureFlag(Activity activity) {
        // FLAG_SECURE is both the value and the mask, so only that bit changes and other window
        // flags are kept.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Convert an HTML fragment to plain text suitable for display
     *
     * @param html The raw HTML fragment to be processed
     * @return The adjusted plain text string
     */
    static String htmlToPlainText(String html) {
        // Flag 0 is the legacy parsing mode; markup is dropped and only the text is kept.
        return Html.fromHtml(html,0).toString();
    }

    /**
     * Converts the default image drawable resource to a bitmap.
     */
    static Bitmap loadDrawableBitmap(@NonNull Context context) {
        //noinspection deprecation
        return BitmapUtil.getInstance().drawableToBitmap(context.getResources().getDrawable(DrawableIds.defaultImage));
    }

    /**
     * Returns the display-appropriate name for an account
     */
    static String pickDisplayName(@NonNull PhoenixAccount account) {
        // Falls back to the token type when the nickname is null or empty.
        return !TextUtils.isEmpty(account.getNickname())
                ? account.getNickname()
                : account.getTokenType();
    }

    /**
     * Confirms that an Android manifest permission exists before launching a request to prompt for
     * that permission.
     *
     * @param context Context of caller to ensure that it has the requested permission
     * @param permission name of permission being requested
     * @return true if app has this permission requested as a <uses-permission> tag in Android manifest
     */
    static boolean hasManifestPermission(Context context, String permission) {
        boolean hasPermission = false;
        String packageName = context.getPackageName();

        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled from this app's
            // manifest.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            String permissions[] = info.requestedPermissions;
            // requestedPermissions can be null when nothing is requested; that case and a failed
            // lookup both return false.
            if (permissions != null && permissions.length > 0) {
                for (String requestedPermission : permissions) {
                    if (requestedPermission.equals(permission)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PhoenixUtils.Logger.logDebug("UIUtils", "Error while checking for permissions in manifest. " + e.getMessage());
        }

        return hasPermission;
    }

    /**
     * Util class for resolve different types of Android theme attributes.
     */
    static class ThemeUtils {
        @NonNull
        static TypedValue resolveThemeAttribute(@NonNull Context context, int attrResId) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            // Passing true follows references, so an attribute that points at another resource
            // yields the final value.
            theme.resolveAttribute(attrResId, typedValue, true);

            return typedValue;
        }
    }

    /**
     * Returns true if the top activity of the running task belongs to this app and is not the
     * AppLockActivity.
     */
    static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is inspected; an empty list counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);

        if (task.size() > 0) {
            ComponentName info = task.get(0).topActivity;
            // AppLockActivity on top counts as background, even though it belongs to this app.
            return info.getPackageName().equals(context.getPackageName()) && !info.getClassName().equals(AppLockActivity.class.getName());
        }

        return false;
    }

    /**
     * Checks if the device allows the app to receive notifications.
     */
    static boolean areNotificationsEnabled(final Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Returns true if some activity can handle the intent.
     */
    static boolean canResolveIntent(final Context context, final Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Returns true if the package targeted by the intent is installed.
     */
    static boolean isPackageInstalled(final Context context, final Intent intent) {
        // Null input returns false instead of throwing.
        if (context == null || intent == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try {
            // Only the intent's explicit package is looked up; NameNotFoundException means it is
            // not installed.
            pm.getPackageInfo(intent.getPackage(), PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Finds a browser package for the given URL: Chrome if it handles it, else the first
     * handler that offers a Custom Tabs service, else null.
     */
    static class CustomTabsBrowser {
        static String findCustomTabsBrowser(final Context context, final String sampleUrl) {
            PackageManager pm = context.getPackageManager();
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sampleUrl));
            List<ResolveInfo> browserInfoList = pm.queryIntentActivities(activityIntent, 0);
            List<ResolveInfo> customTabsInfoList = new ArrayList<>();

            // Chrome is returned as soon as it appears among the handlers. Otherwise the first
            // handler, in query order, that also resolves the Custom Tabs service is chosen.
            for (ResolveInfo info : browserInfoList) {
                if ("com.android.chrome".equals(info.activityInfo.packageName)) {
                    return "com.android.chrome";
                }

                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);

                if (pm.resolveService(serviceIntent, 0) != null) {
                    customTabsInfoList.add(info);
                }
            }
            // Null when no handler offers a Custom Tabs service.
            return customTabsInfoList.isEmpty() ? null : customTabsInfoList.get(0).activityInfo.packageName;
        }
    }

    /**
     * Efficient method to hide the progress bar if it is currently visible.
     */
    static class ProgressBarUtils {
        static void hideProgressBar(ProgressBar progressBar) {
            // Null bars and bars that are already hidden or invisible are left as they are.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the device is currently locked.
     */
    static boolean isDeviceLocked(@NonNull final Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        return keyguardManager != null && keyguardManager.isDeviceLocked();
    }
}
