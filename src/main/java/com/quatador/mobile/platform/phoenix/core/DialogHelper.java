/*
 * Builds and shows modal dialogs over an activity: plain and titled messages, device settings and
 * security prompts, and an invalid-account alert that can restart sign-in. Each method creates a
 * Dialog and hands string-resource text and click listeners to DialogContentBuilder. It then sets
 * whether back or outside taps dismiss the dialog, and shows it. The private helpers are the click
 * actions the lambdas delegate to: dismiss, optionally finish the activity, or log an event and
 * launch the login intent.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Map;

class DialogHelper {

    /**
     * Finishes only when requested and the activity is not already finishing, so finish is not
     * called on an activity that is already going away.
     */
    private static void dismissAndFinishIfRequested(Dialog dialog, boolean shouldFinish, Activity activity, View ignored) {
        dialog.dismiss();
        if (shouldFinish && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private static void dismissDialog(Dialog dialog, View ignored) {
        dialog.dismiss();
    }

    private static void dismissDialogOnly(Dialog dialog, android.view.View ignored) {
        dialog.dismiss();
    }

    private static void dismissAndFinish(Dialog dialog, Activity activity, View ignoredView) {
        dialog.dismiss();
        activity.finish();
    }

    private static void dismissDialogQuietly(Dialog dialog, View ignored) {
        dialog.dismiss();
    }

    /**
     * Logs the sign-in start with the caller's params and adds the login hint only when one is
     * given. It tags the intent with origin "manage_accounts" and starts it so the result returns
     * to the activity's onActivityResult under code 9000.
     */
    private static void dismissAndStartSignIn(Dialog dialog, Map eventParams, String loginHint,
                                               Activity activity, View ignored) {
        dialog.dismiss();
        AnalyticsLogger.getInstance().logEvent("phnx_sign_in_start", eventParams);
        final LoginIntentBuilder intentBuilder = new LoginIntentBuilder();
        if(loginHint != null) {
            intentBuilder.setLoginHint(loginHint);
        }
        Intent startIntent = intentBuilder.buildIntent(activity);
        startIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "manage_accounts");
        activity.startActivityForResult(startIntent, 9000);
    }

    /**
     * Cancel only dismisses the dialog; Settings opens system settings in a new task and then
     * dismisses. Back and outside taps are disabled, so one of the two buttons must be used.
     */
    static void showDeviceSettingsPrompt(final Activity activity) {
        final Dialog dialog = new Dialog(activity);

        DialogContentBuilder.setupTwoButtonDialog(dialog, activity.getString(StringResourceIds.deviceSettingsTitle),
                activity.getString(StringResourceIds.deviceSettingsMessage),
                activity.getString(StringResourceIds.cancelLabel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, activity.getString(StringResourceIds.settingsLabel), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent startIntent = new Intent(Settings.ACTION_SETTINGS);

                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startIntent);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Skipping show on a finishing activity avoids attaching a window to an activity that is
        // going away; most methods here repeat this check.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Displays a message with a single button. If shutdownOnDismiss is set to true, then pressing it causes activity close
     */
    static void showMessageDialog(Activity activity, String message, boolean shutdownOnDismiss) {
        Dialog dialog = new Dialog(activity);
        DialogContentBuilder.setupMessageDialog(dialog, message, activity.getString(StringResourceIds.dismissLabel), (view) -> dismissAndFinishIfRequested(dialog, shutdownOnDismiss, activity, view));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Displays a message with a single button. Pressing the button will finish the activity.
     */
    static void showMessageAndFinish(final Activity activity, String message) {
        final Dialog dialog = new Dialog(activity);
        DialogContentBuilder.setupMessageDialog(dialog,
                message,
                activity.getString(StringResourceIds.dismissLabel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Displays title and message with a single button, which simply closes the dialog
     * @param activity Activity
     * @param title Message title
     * @param message Message body
     */
    static void showTitledMessage(final Activity activity, String title, String message) {
        Dialog dialog = new Dialog(activity);
        DialogContentBuilder.setupTitledMessageDialog(dialog,
                title,
                message,
                activity.getString(StringResourceIds.dismissLabel),
                (view) -> dismissDialog(dialog, view));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Unlike the activity variants, this shows the dialog unconditionally, so the context must be
     * able to host a dialog window, such as an activity.
     */
    static void showTitledMessageFromContext(Context context, String title, String message) {
        Dialog dialog = new Dialog(context);
        DialogContentBuilder.setupTitledMessageDialog(dialog,
                title,
                message,
                context.getString(StringResourceIds.dismissLabel),
                (view) -> dismissDialogOnly(dialog, view));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Displays title and message with a single button. Pressing the button will finish the activity.
     * @param activity Activity
     * @param title Message title
     * @param message Message body
     */
    static void showTitledMessageAndFinish(final Activity activity, String title, String message) {
        final Dialog dialog = new Dialog(activity);
        DialogContentBuilder.setupTitledMessageDialog(dialog,
                title,
                message,
                activity.getString(StringResourceIds.dismissLabel),
                (view) -> dismissAndFinish(dialog, activity, view));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    static void showInvalidAccountDialog(final Activity activity, final String loginHint) {
        TypedValue typedValue = new TypedValue();
        // With reference resolution on, resourceId holds the resource the attribute points to, so
        // the attribute must reference a color resource, not a literal value.
        activity.getTheme().resolveAttribute(AttrResourceIds.invalidAccountIconColor, typedValue, true);

        final int color = typedValue.resourceId;

        // The analytics params carry origin "invalid_account_alert" and gain pl1="useAppLink" when
        // an IdP top-level domain is set; the map is logged only if sign-in is tapped.
        final Map paramMap = AnalyticsLogger.addOrigin(null, "invalid_account_alert");
        if (PhoenixHelper.isIdpTopLevelDomainSet(activity)) {
            paramMap.put("pl1", "useAppLink");
        }
        final Dialog dialog = new Dialog(activity);

        DialogContentBuilder.setupIconDialog(dialog,
                DrawableResourceIds.invalidAccountIcon,
                color,
                activity.getString(StringResourceIds.invalidAccountTitle),
                activity.getString(StringResourceIds.invalidAccountMessage),
                activity.getString(StringResourceIds.cancelLabel),
                (view) -> dismissDialogQuietly(dialog, view),
                activity.getString(StringResourceIds.signInLabel),
                (view) -> dismissAndStartSignIn(dialog, paramMap, loginHint, activity, view));

        // This dialog can be closed by back or an outside tap, which runs neither button action.
        // It is also shown without the isFinishing check.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    static void showSignInPrompt(final Activity activity, final String accountName) {
        // In airplane mode the user is sent to device settings; otherwise the sign-in message is
        // shown, titled with the account name.
        if (NetworkClient.isAirplaneModeOn(activity)) {
            DialogHelper.showDeviceSettingsPrompt(activity);
        } else {
            String message = activity.getString(StringResourceIds.signInPromptMessage);
            DialogHelper.showTitledMessage(activity, accountName, message);
        }
    }

    /**
     * The icon comes from a theme attribute resolved against the dialog's own context. Both
     * buttons call cancel, the same path back takes here, while outside taps are disabled.
     */
    static void showSecurityLockDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        TypedValue safetyIcon = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(AttrResourceIds.securityLockIcon, safetyIcon, true);

        DialogContentBuilder.setupDrawableDialog(dialog,
                ContextCompat.getDrawable(activity, safetyIcon.resourceId),
                activity.getString(StringResourceIds.securityLockMessage),
                activity.getString(StringResourceIds.cancelLabel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                },
                activity.getString(StringResourceIds.settingsLabel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
