package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Posts a JSON body to an account's endpoint with that account's auth headers, on the calling
 * thread, and hands the response body or the HTTP error to the callback.
 */
class PropertiesBuilder {
    private static PropertiesBuilder instance;

    interface ResponseCallback {
        void onSuccess(@Nullable String response);

        void onError(int errorCode, @Nullable HttpResponseException exception);
    }

    static synchronized PropertiesBuilder getInstance() {
        if (instance == null) {
            instance = new PropertiesBuilder();
        }
        return instance;
    }

    /** Posts an empty JSON object. */
    void executeRequest(@NonNull Context context, @NonNull String guid, @NonNull String url, @NonNull ResponseCallback callback) {
        submit(context, guid, url, new JSONObject(), callback);
    }

    void submit(@NonNull Context context, @NonNull String guid, @NonNull String url, @NonNull JSONObject json,
                @NonNull ResponseCallback callback) {
        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(guid);
        try {
            String body = NetworkClient.getInstance(context).postJson(context, url, account.getAuthHeaders(context), json.toString());
            callback.onSuccess(body);
        } catch (HttpResponseException e) {
            callback.onError(e.getResponseCode(), e);
        }
    }
}
