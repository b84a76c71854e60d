/*
 * Runs Google sign-in and turns its result into AuthRequestMaps for an AccountListener. A caller
 * launches the intent from getSignInIntent and passes the returned data to handleSignInIntent.
 * That call processes the task, reports through onAccountReady or onError, and then signs out of
 * Google. The client ID and the scopes come from app resources, and each method that needs a
 * client builds a new one.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

open class GoogleAccountProvider internal constructor(private val listener: AccountListener) {
    interface AccountListener {
        fun onError(errorCode: Int, errorMessage: String?)
        fun onAccountReady(authRequestMaps: AuthRequestMaps)
    }

    /**
     * An ApiException from the task goes to onError with its status code, while a null account
     * reports 12500 instead. The finally block signs out after every outcome, so each attempt ends
     * with a sign-out request.
     */
    private fun processSignInTask(activity: Activity, task: Task<GoogleSignInAccount>) {
        try {
            val account = getAccountFromTask(task)
            if (account != null) {
                notifyAccountReceived(account)
                AnalyticsLogger.getInstance().logEvent("phnx_gpst_sign_in_google_success", null)
                PhoenixUtils.Logger.logVerbose(TAG, "Get token successfully")
            } else {
                PhoenixUtils.Logger.logVerbose(TAG, "Google Account is null")
                listener.onError(
                    12500,
                    "no google account signs in"
                )
            }
        } catch (e: ApiException) {
            listener.onError(e.statusCode, e.message)
            PhoenixUtils.Logger.logWarning(TAG, "ApiException: " + e.statusCode)
        } finally {
            signOut(activity)
        }
    }

    /**
     * Asks for an ID token and a server auth code for the client ID from resources, plus email and
     * profile. It then adds one Scope for each entry in the scope array.
     */
    open fun getSignInClient(activity: Activity): GoogleSignInClient {
        val serverClientId = activity.resources.getString(R.string.GOOGLE_OAUTH_CLIENT_ID)
        val oAuthScopes = activity.resources.getStringArray(R.array.GPST_REQUEST_SCOPES)

        val optionBuilder =
            buildSignInOptions(serverClientId)

        for (scopeId in oAuthScopes) {
            optionBuilder.requestScopes(Scope(scopeId))
        }

        return GoogleSignIn.getClient(activity, optionBuilder.build())
    }

    // Returns an Intent to launch the Google Sign-In UX with your app
    open fun getSignInIntent(activity: Activity): Intent {
        val signInClient = getSignInClient(activity)
        return signInClient.signInIntent
    }

    // Returns the GoogleSignInAccount from the completed sign-in task
    open fun getAccountFromTask(completedTask: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        // getResult throws ApiException when the task failed, and processSignInTask catches it.
        return completedTask.getResult(ApiException::class.java)
    }

    open fun handleSignInIntent(activity: Activity, data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        processSignInTask(activity, task)
    }

    // Processes a GoogleSignInAccount object and
    // sends data to client app via the listener
    @VisibleForTesting
    open fun notifyAccountReceived(googleAccount: GoogleSignInAccount) {
        // The ID token goes into the headers map, and the auth code and email go into the params
        // map. Each value is asserted non-null, so a missing one throws NullPointerException.
        // processSignInTask does not catch that exception, although its finally block still signs
        // out.
        val idToken: String = googleAccount.idToken!!;
        val googleValidation: MutableMap<String, String> = HashMap<String, String>()
        googleValidation["x-google-id-token"] = idToken

        val googleParameters: MutableMap<String, String> = HashMap<String, String>()
        googleParameters["authCode"] = googleAccount.serverAuthCode!!
        googleParameters["username"] = googleAccount.email!!
        val authRequestMaps = AuthRequestMaps(googleValidation, googleParameters)
        listener.onAccountReady(authRequestMaps)
    }

    @VisibleForTesting
    open fun signOut(activity: Activity) {
        // Builds a fresh client with the same options; sign-out finishes asynchronously, and its
        // only follow-up is the log line below.
        val googleSignInClient = getSignInClient(activity)

        // The callback logs once sign-out completes
        googleSignInClient.signOut().addOnCompleteListener(SignOutCallback())
    }

    /**
     * Logs whenever the sign-out task completes, without looking at its result.
     */
    internal class SignOutCallback : OnCompleteListener<Void?> {
        override fun onComplete(task: Task<Void?>) {
            // Google sign-out execution finished
            PhoenixUtils.Logger.logVerbose(TAG, "Sign out user successfully")
        }
    }

    companion object {
        private const val TAG = "GoogleAccountProvider"
        /**
         * Starts from DEFAULT_SIGN_IN, and the same client ID serves both the ID token request and
         * the server auth code request.
         */
        private fun buildSignInOptions(serverClientId: String): GoogleSignInOptions.Builder {
            return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN) // Create options for sign-in
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId)
                .requestEmail()
                .requestProfile()
        }
    }
}
