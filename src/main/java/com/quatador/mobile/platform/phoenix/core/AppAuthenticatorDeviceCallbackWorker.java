package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Queued for an active account named by the app authenticator deep link, with its desktop
 * session id. The server request of the device callback is not known here, so the work only logs
 * the pair.
 */
public class AppAuthenticatorDeviceCallbackWorker extends Worker {

    public AppAuthenticatorDeviceCallbackWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void enqueue(Context context, String username, String desktopSessionId) {
        Data input = new Data.Builder().putString("username", username).putString("desktopSessionID", desktopSessionId).build();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(AppAuthenticatorDeviceCallbackWorker.class).setInputData(input).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        PhoenixUtils.Logger.logDebug("AppAuthenticatorDeviceCallbackWorker", getInputData().getString("username") + " " + getInputData().getString("desktopSessionID"));
        return Result.success();
    }
}
