/*
 * Fetches the user's navigation groups on a background thread and reports them through
 * AccountListCallback. doInBackground reads a Context, a user name and an optional client id, then
 * calls fetchGroups with retry allowed. fetchGroups posts an empty form to account/nav/groups and
 * parses the JSON body with NavigationGroup.fromJson. On a first 401 or 403, refreshAndRetry
 * exchanges the identity and fetches again with retry disabled. Other HTTP failures report their
 * code, and a JSON failure reports 1.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.VisibleForTesting;

import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the set of groups for this user from the nav groups endpoint.
 */
@SuppressWarnings("WeakerAccess")
class NavGroupsTask extends AsyncTask<Object, Void, Void> {
    private AccountListCallback callback;

    NavGroupsTask(AccountListCallback callback) {
        this.callback = callback;
    }

    private String buildNavGroupsUrl(final Context context, final AuthSession authSession) {
        Uri.Builder builder = new Uri.Builder();
        // The scheme and host come from AuthSession's static getters, and the path
        // account/nav/groups is appended before BaseUri adjusts the builder.
        builder.scheme(AuthSession.getScheme()).encodedAuthority(AuthSession.getHost(context)).appendEncodedPath("account/nav/groups");
        return new BaseUri(builder).setUriBuilder(context).toString();
    }

    @Override
    protected Void doInBackground(Object... params) {
        final Context context = (Context) params[0];
        final String userName = (String) params [1];
        // The argument layout matches FidoTrapTask: a missing or non-String third argument becomes
        // an empty client id.
        final String clientId = params.length > 2 && params [2] instanceof String ? (String) params [2] : "";
        fetchGroups(context, userName, true, clientId);

        return null;
    }

    @VisibleForTesting
    void refreshAndRetry(final Context context, final String userName, final String clientId) {
        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);
        // A successful exchange calls fetchGroups with canRetry false, so a second 401 or 403 is
        // reported rather than retried.
        account.exchangeIdentity(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                fetchGroups(context, userName, false, clientId);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    @VisibleForTesting
    void fetchGroups(final Context context, final String userName, boolean canRetry, final String clientId) {
        AuthSession authSession = ClientRegistry.INSTANCE.getClient(context, clientId);
        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);
        // Only the first attempt waits for credentials.
        if (canRetry) {
            account.waitForCredentials(context, 0L);
        }
        NetworkClient apiClient = NetworkClient.getInstance(context);
        try {
            // postFormForBody adds the form content type and sends an empty body. A 400 response
            // is not thrown by execute, so its body also reaches the JSON parse.
            final String bodyString = apiClient.postFormForBody(context, buildNavGroupsUrl(context, authSession), Headers.of(account.getAuthHeaders(context)));
            JSONObject body = new JSONObject(bodyString);
            List<NavigationGroup> groups = NavigationGroup.fromJson(body);
            callback.onSuccess(groups);
        } catch (HttpResponseException e) {
            int  responseCode = e.getResponseCode();
            // Only a first-attempt 401 or 403 triggers the exchange. Every other code, including
            // the mapped 2xxx codes, goes straight to onError.
            if (canRetry && (HttpURLConnection.HTTP_FORBIDDEN == responseCode || HttpURLConnection.HTTP_UNAUTHORIZED == responseCode)) {
                refreshAndRetry(context, userName, clientId);
            } else {
                callback.onError(responseCode);
            }
        } catch (JSONException e) {
            callback.onError(1);
        }

    }

}
