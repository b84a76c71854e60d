/*
 * Checks on a background thread whether a QR sign-in notification should still be shown, then
 * shows a prompt sheet on the main thread. doInBackground rebuilds the request's status path as an
 * HTTPS URL on the auth host and asks fetchStatus for the server's action. onPostExecute acts only
 * on a show action for an account that still has an access token and is active, and only when a
 * tracked foreground activity exists that is not the QR scanner. The context is held weakly, so
 * the task does not keep an activity alive.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class QrNotificationTask extends AsyncTask<Object, Void, ActionResponse> {
    PropertiesBuilder client = PropertiesBuilder.getInstance();
    @VisibleForTesting
    AuthNotificationInfo request;
    private WeakReference<Context> contextRef;

    QrNotificationTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Keeps the encoded path and query of the given URL but forces https and replaces the
     * authority with host, then passes the builder through BaseUri.setUriBuilder.
     */
    private String buildUrl(Context context, String host, String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(host)
                .appendEncodedPath(uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery());
        return new BaseUri(builder).setUriBuilder(context).toString();
    }

    @Override
    protected ActionResponse doInBackground(Object... params) {
        // Kept in a field because onPostExecute later reads the guid and alert fields from it.
        request = (AuthNotificationInfo) params[0];

        AuthSession authSession = new AuthSession(contextRef.get());

        String status_url = buildUrl(contextRef.get(), authSession.getHost(), request.getStatusPath());
        return fetchStatus(contextRef.get(), status_url);
    }

    @Nullable
    @VisibleForTesting
    ActionResponse fetchStatus(Context appContext, String url) {

        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(appContext);

        // One-element array so the anonymous callback can write the result.
        final ActionResponse[] actionResponseHolder = new ActionResponse[1];
        final AccountSession accountSession = (AccountSession) authManager.getAccountById(request.getGuid());

        if (accountSession == null)
            return null;

        accountSession.waitForCredentials(appContext, 0);
        PropertiesBuilder.ResponseCallback callback = new PropertiesBuilder.ResponseCallback() {
            @Override
            public void onSuccess(@Nullable String responses) {
                try {
                    actionResponseHolder[0] = ActionResponse.parse(responses);
                } catch (JSONException e) {
                    actionResponseHolder[0] = null;
                }
            }

            @Override
            public void onError(int errorCode, @Nullable HttpResponseException error) {
                actionResponseHolder[0] = null;
            }
        };
        client.executeRequest(appContext, accountSession.getGuid(), url, callback);

        // Returns whatever the callback stored by the time executeRequest returns; if it has not
        // run yet this is null, the same as an error or a parse failure.
        return actionResponseHolder[0];
    }

    @Override
    protected void onPostExecute(ActionResponse response) {
        if (response != null && contextRef.get() != null) {
            String action_type = response.getAction();
            AuthManagerImpl authManagerImpl = (AuthManagerImpl) AuthManagerImpl.getInstance(contextRef.get());
            // The account is looked up again on the main thread, so one signed out or deactivated
            // during the request gets no prompt.
            AccountSession accountSession = (AccountSession) authManagerImpl.getAccountById(request.getGuid());
            if (accountSession == null
                    || !(accountSession.hasAccessToken() && accountSession.isActive()))
                return;
            if ("show".equals(action_type)) {
                if (AuthNotificationHelper.shouldShowNotification(contextRef.get())) {
                    FragmentActivity activeActivity = (FragmentActivity) authManagerImpl.getActivityTracker().getActivity();
                    // No prompt is added while QrScannerActivity is the tracked activity.
                    if (activeActivity != null && !(activeActivity instanceof QrScannerActivity)) {
                        Bundle args = new Bundle();
                        args.putString("com.yahoo.android.account.auth.alert.message", request.getAlert());
                        args.putString("com.yahoo.android.account.auth.alert.subtitle", request.getAlertSubtitle());
                        args.putString("com.yahoo.android.account.auth.no", request.getNoV3Path());
                        args.putString("guid", request.getGuid());
                        showDialog(args, activeActivity);
                    }
                }
            }
        }
    }

    /**
     * Reuses a prompt already attached under the fragment tag by giving it only the new no-path
     * and guid, leaving its alert texts as they were; otherwise a new sheet is added with the full
     * arguments. The shown event is logged in both cases.
     */
    void showDialog(Bundle args, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ScanQrPromptSheet yesNoPrompt = (ScanQrPromptSheet) fm.findFragmentByTag("QRInAppNotificationDialogFragment");

        if (yesNoPrompt != null) {
            yesNoPrompt.setYesNoPath(args.getString("com.yahoo.android.account.auth.no"));
            yesNoPrompt.setGuid(args.getString("guid"));
        } else {
            Fragment dialog = new ScanQrPromptSheet();
            dialog.setArguments(args);
            ft.add(dialog, "QRInAppNotificationDialogFragment").commit();
        }

        AnalyticsLogger.getInstance().logEvent("phnx_qr_comet_notification_shown", null);
    }
}
