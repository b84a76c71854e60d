package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import org.json.JSONObject;

/**
 * Posts, for the account of the "guid" extra, the ack of an account key notification
 * ("ackPath") or the yes/no answer to it ("actionPath"). Like ScanQrPromptSheet, only the encoded
 * path is kept, on the session host.
 */
public class AccountKeyAuthService extends JobIntentService {
    private static final int JOB_ID = 1001;

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, AccountKeyAuthService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String path = "com.yahoo.android.account.auth.ack".equals(intent.getAction())
                ? intent.getStringExtra("ackPath") : intent.getStringExtra("actionPath");
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(new AuthSession(this).getHost())
                .appendEncodedPath(Uri.parse(path).getEncodedPath());
        String url = new BaseUri(builder).setUriBuilder(this).build().toString();
        PropertiesBuilder.getInstance().submit(this, intent.getStringExtra("guid"), url, new JSONObject(), new PropertiesBuilder.ResponseCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
            }

            @Override
            public void onError(int errorCode, @Nullable HttpResponseException exception) {
                PhoenixUtils.Logger.logDebug("AccountKeyAuthService", "request failed: " + errorCode);
            }
        });
    }
}
