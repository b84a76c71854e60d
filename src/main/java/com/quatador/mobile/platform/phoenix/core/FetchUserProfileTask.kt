package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import okhttp3.Headers.Companion.toHeaders
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the account's profile from the user profile endpoint. Outcomes go to the callback: the
 * profile, or an HTTP status, or 1 when the body is not valid JSON.
 */
internal class FetchUserProfileTask(private val callback: Callback) : AsyncTask<Any?, Void?, Void?>() {
    interface Callback {
        fun onProfileFetched(profile: UserProfile)
        fun onError(errorCode: Int, errMessage: String?)
    }

    /**
     * Params are (Context, account guid, optional client id), as for NavGroupsTask.
     */
    override fun doInBackground(vararg params: Any?): Void? {
        val context = params[0] as Context
        val account = AuthManagerImpl.getInstance(context).getAccountById(params[1] as String) as AccountSession
        val authSession = ClientRegistry.getClient(context, params.getOrNull(2) as? String ?: "")
        val url = BaseUri(
            Uri.Builder().scheme(AuthSession.getScheme()).encodedAuthority(authSession.getAuthority())
                .appendEncodedPath("api/v1/users/me/profile")
        ).setUriBuilder(context).toString()
        try {
            val body = NetworkClient.getInstance(context).postFormForBody(context, url, account.getAuthHeaders(context).toHeaders())
            callback.onProfileFetched(UserProfile.fromJson(JSONObject(body)))
        } catch (e: HttpResponseException) {
            callback.onError(e.responseCode, e.message)
        } catch (e: JSONException) {
            callback.onError(1, e.message)
        }
        return null
    }
}
