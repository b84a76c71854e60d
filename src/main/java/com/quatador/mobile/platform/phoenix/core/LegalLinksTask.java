/*
 * Fetches legal links on an AsyncTask background thread and reports them through
 * LegalLinksCallback. execute expects a Context and an account guid. With a matching account and
 * the flag not disabled, the request goes through PropertiesBuilder with a callback. Otherwise it
 * is posted directly with cookie headers and handled synchronously on the background thread.
 * Errors reach the callback as 1 for codes 2300 and 2303, 2 for an unparsable body and 3 for
 * anything else.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;

class LegalLinksTask extends AsyncTask<Object, Void, Void> {

    PropertiesBuilder authService = PropertiesBuilder.getInstance();

    private LegalLinksCallback callback;
    LegalLinksTask(LegalLinksCallback callback) {
        this.callback = callback;
    }

    /**
     * These two route results from the anonymous PropertiesBuilder callback into this task's
     * private handlers.
     */
    static void forwardError(LegalLinksTask task, int errorCode) {
        task.notifyError(errorCode);
    }

    static void forwardResult(LegalLinksTask task, String response) {
        task.handleResponse(response);
    }

    private void notifyError(int errorCode) {
        if (2303 == errorCode || 2300 == errorCode) {
            callback.onError(1);
        } else {
            callback.onError(3);
        }
    }

    private void handleResponse(String responseString) {
        try {
            LegalLinks legalLinks = LegalLinks.parse(responseString);
            callback.onSuccess(legalLinks);
        } catch (JSONException e) {
            callback.onError(2);
        }
    }

    @Override
    protected Void doInBackground(Object... args) {
        // args[0] must be a Context and args[1] the guid string; other types throw
        // ClassCastException.
        fetchLegalLinks((Context) args[0], (String) args[1]);
        return null;
    }

    void fetchLegalLinks(Context context, final String guid) {
        // When AccountKeyConfig reports the flag as disabled, the account is treated as absent
        // even if one exists.
        AccountSession account = AccountKeyConfig.Flags.INSTANCE.isDisabled(context) ? null : (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(guid);
        String endPoint = new AuthSession(context).getAuthority();
        // The endpoint is the auth authority with api/v1/legal/links appended, and the builder
        // then passes through BaseUri.setUriBuilder before it is built.
        final String requestUrl = new BaseUri(
                new Uri.Builder().scheme(AuthSession.getScheme())
                        .encodedAuthority(endPoint)
                        .appendEncodedPath("api/v1/legal/links"))
                .setUriBuilder(context)
                .build().toString();
        if (account != null) {

            PropertiesBuilder.ResponseCallback propertiesCallback = new PropertiesBuilder.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    forwardResult(LegalLinksTask.this, response);
                }

                @Override
                public void onError(int errorCode, HttpResponseException exception) {
                    forwardError(LegalLinksTask.this, errorCode);
                }
            };

            authService.executeRequest(context, guid, requestUrl, propertiesCallback);
        } else {
            try {
                Map<String, String> requestHeaders = PhoenixUtils.CookieHeaderBuilder.buildCookieHeaders(context, null);
                Headers formatted = Headers.of(requestHeaders);
                NetworkClient networkClient = NetworkClient.getInstance(context);
                String responseString = networkClient.postFormForBody(context, requestUrl, formatted);
                handleResponse(responseString);
            } catch (HttpResponseException e) {
                notifyError(e.getResponseCode());
            }
        }
    }

    interface LegalLinksCallback {
        void onSuccess(LegalLinks legalLinks);
        void onError(int errorCode);
    }
}
