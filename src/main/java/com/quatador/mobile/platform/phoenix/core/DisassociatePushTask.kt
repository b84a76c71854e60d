/*
 * Posts a form to the push-systems disassociate endpoint for one account session on an AsyncTask
 * background thread, then reports the outcome to the optional callback. doInBackground casts its
 * varargs into a context, a session id and a client id, then resolves the client session and the
 * account. It sends the account's auth headers with the app's package name as the only form field.
 * Only HTTP 200 counts as success, and HttpResponseException supplies the status code for error
 * responses.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import java.net.HttpURLConnection
import java.util.LinkedHashMap

/**
 * Helper class to disassociate push tokens in the background
 */
class DisassociatePushTask(private val callback: Callback2?) :
    AsyncTask<Any?, Void?, Void?>() {
    interface Callback2 {
        fun onSuccess()
        fun onFailure(httpStatusCode: Int)
    }

    /**
     * Disassociates the app's push registration from the specified account and reports the
     * HTTP status code of the result to the callback.
     */
    public override fun doInBackground(vararg params: Any?): Void? {
        // The params are positional: index 0 is the context, 1 the account session id and 2 a
        // nullable client id. A wrong order or type fails these casts.
        val context = params[0] as Context
        val sessionId = params[1] as String
        val clientId = params[2] as String?
        val phoenixAuthManager = AuthManagerImpl.getInstance(context) as AuthManagerImpl
        // A null client id is passed to the registry lookup as an empty string.
        val clientSession = ClientRegistry.getClient(context, (if (clientId != null) clientId else ""))
        val accountSession = phoenixAuthManager.getAccountById(sessionId) as AccountSession
        val pClient: NetworkClient = getNetworkClient(context)
        val responseCode = try {
            pClient.postFormForCode(context,
                buildDisassociateUrl(context, clientSession),
                accountSession.getAuthHeaders(context),
                buildParams(context.packageName)
            )
        } catch (e: HttpResponseException) {
            // A status raised as an exception is handled the same way as a returned code; for
            // example, 401 ends up in onFailure(401).
            e.responseCode
        }
        if (callback != null) {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                callback.onSuccess()
            } else {
                callback.onFailure(responseCode)
            }
        }
        return null
    }

    fun getNetworkClient(context: Context): NetworkClient {
        return NetworkClient.getInstance(context)
    }

    fun buildDisassociateUrl(
        context: Context,
        authConfig: AuthSession
    ): String {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
            .authority(authConfig.getAuthority())
            .appendEncodedPath(Uri.parse("api/v3/services/pushSystems/disassociate").encodedPath)
        // The builder is passed to BaseUri, and the final URL is built from the builder that
        // setUriBuilder returns.
        val configuredBuilder = BaseUri(uriBuilder).setUriBuilder(context)
        return configuredBuilder.build().toString()
    }

    fun buildParams(appId: String): Map<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["appId"] = appId
        return params
    }
}
