/*
 * Polls the status of an authentication notification on a background thread and, when the server
 * answers show with a path, opens the notification activity from the tracked foreground activity.
 * doInBackground builds the status URL on the auth host, optionally tagged with the channel, and
 * fetchStatus blocks on a ConditionVariable until the request callback fires. onPostExecute checks
 * again that the account still has an access token and is active before launching. setChannel must
 * be called before execute for the channel to reach both the URL and the intent.
 */
package com.quatador.mobile.platform.phoenix.core;

import strings.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class YakStatusTask extends AsyncTask<Object, Void, ActionResponse> {
    PropertiesBuilder client = PropertiesBuilder.getInstance();
    /**
     * Null leaves the channel query parameter out; the same value is passed into the launched
     * intent.
     */
    String channel;

    @VisibleForTesting AuthNotificationInfo request;
    private WeakReference<Context> contextRef;

    YakStatusTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    private String buildUrl(Context context, String host, String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(host).appendEncodedPath(uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery());
        // Appended after the query copied from the status path.
        if (channel != null) {
            builder.appendQueryParameter("channel", channel);
        }
        return new BaseUri(builder).setUriBuilder(context).toString();
    }

    @Override
    protected ActionResponse doInBackground(Object... params) {
        request = (AuthNotificationInfo) params[0];

        AuthSession authSession = new AuthSession(contextRef.get());

        String status_url = buildUrl(contextRef.get(), authSession.getHost(), request.getStatusPath());
        return this.fetchStatus(contextRef.get(), status_url);
    }

    @Nullable
    @VisibleForTesting
    ActionResponse fetchStatus(Context appContext, String url) {

        final AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(appContext);
        // Opened by both callback branches, so block returns on success, parse failure and error
        // alike.
        final ConditionVariable condition = new ConditionVariable();

        final AccountSession accountSession = (AccountSession) authManager.getAccountById(request.getGuid());
        // No request is made when the guid no longer maps to an account.
        if (accountSession == null)
            return null;

        final ActionResponse[] actionResponseHolder = new ActionResponse[1];

        // Blocks until the status request has completed
        PropertiesBuilder.ResponseCallback callback = new PropertiesBuilder.ResponseCallback() {
            @Override
            public void onSuccess(String responseStr) {
                try {
                    actionResponseHolder[0] = ActionResponse.parse(responseStr);
                } catch (JSONException e) {
                    PhoenixUtils.Logger.logError("CheckYakStatusTask", "Parse YAK status response fail", e);
                    actionResponseHolder[0] = null;
                }
                condition.open();
            }

            @Override
            public void onError(int errorCode, HttpResponseException error) {
                PhoenixUtils.Logger.logError("CheckYakStatusTask", "Error getting YAK status.", error);
                actionResponseHolder[0] = null;
                condition.open();
            }
        };
        client.executeRequest(appContext, accountSession.getGuid(), url, callback);

        // Waits with no timeout; doInBackground calls this on the AsyncTask worker, keeping the
        // wait off the main thread.
        condition.block();

        return actionResponseHolder[0];
    }

    @Override
    protected void onPostExecute(ActionResponse response) {
        if (response != null && contextRef.get() != null) {
            String action_type = response.getAction();
            String path = response.getPath();
            AuthManagerImpl authManagerImpl = (AuthManagerImpl) AuthManagerImpl.getInstance(contextRef.get());
            AccountSession accountSession = (AccountSession) authManagerImpl.getAccountById(request.getGuid());
            // The account is looked up again on the main thread, so a sign-out during the request
            // suppresses the activity.
            if (accountSession == null
                    || !(accountSession.hasAccessToken() && accountSession.isActive()))
                return;

            // An empty path is ignored even for show, since the intent is built from it.
            if ("show".equals(action_type)
                    && !StringUtils.isEmpty(path)) {
                if (AuthNotificationHelper.shouldShowNotification(contextRef.get())) {
                    Intent intent = NotificationHelper.createNotificationActivityIntent(
                            contextRef.get(),
                            accountSession.getGuid(),
                            channel,
                            path,
                            request.getDisplayType());
                    Activity activeActivity = authManagerImpl.getActivityTracker().getActivity();
                    // With no tracked activity the intent is dropped rather than started from the
                    // application context.
                    if (activeActivity != null) {
                        activeActivity.startActivity(intent);
                    }
                }
            }
        }
    }
}
