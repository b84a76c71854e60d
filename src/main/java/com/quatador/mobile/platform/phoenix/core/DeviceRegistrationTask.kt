package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build

/**
 * Associates the app's push registration with an account, the counterpart of
 * DisassociatePushTask. Failures are dropped; the next device-state change registers again.
 */
internal class DeviceRegistrationTask : AsyncTask<Any?, Void?, Void?>() {
    /**
     * Params are (Context, account guid, push-only flag, optional client id). A full registration
     * also sends the device name and OS version; a push-only one sends just the push state.
     */
    override fun doInBackground(vararg params: Any?): Void? {
        val context = params[0] as Context
        val authManager = AuthManagerImpl.getInstance(context) as AuthManagerImpl
        val account = authManager.getAccountById(params[1] as String) as AccountSession? ?: return null
        val authSession = ClientRegistry.getClient(context, params[3] as? String ?: "")
        val url = BaseUri(
            Uri.Builder().scheme(AuthSession.getScheme()).encodedAuthority(authSession.getAuthority())
                .appendEncodedPath("api/v3/services/pushSystems/associate")
        ).setUriBuilder(context).build().toString()
        val form = linkedMapOf(
            "appId" to context.packageName,
            "pushToken" to (authManager.getPushToken() ?: ""),
            "pushEnabled" to PhoenixHelper.PhoenixPrefs.getPhoenixBoolean(context, "push_enabled", false).toString(),
        )
        if (params[2] != true) {
            form["deviceName"] = PhoenixUtils.DeviceInfo.getDeviceName(context)
            form["osVersion"] = Build.VERSION.SDK_INT.toString()
        }
        try {
            NetworkClient.getInstance(context).postFormForCode(context, url, account.getAuthHeaders(context), form)
        } catch (e: HttpResponseException) {
            PhoenixUtils.Logger.logDebug("DeviceRegistrationTask", "registration failed: " + e.responseCode)
        }
        return null
    }
}
