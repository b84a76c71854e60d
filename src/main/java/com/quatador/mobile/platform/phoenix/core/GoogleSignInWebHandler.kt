/*
 * Runs a Google sign-in step from inside the auth web view. shouldInterceptRequest records the
 * acrumb and specId query values, may start the account chooser, and answers the page with a
 * waiting response. The activity result goes to the GoogleAccountProvider through
 * onActivityResult. Its listener then either reloads the current URL with the returned params,
 * headers and stored acrumb, or logs the cancel or failure and then finishes the activity or
 * reloads the page. shouldInterceptRequest must run before the result arrives so that acrumb and
 * specId are set.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes

internal open class GoogleSignInWebHandler(activity: AuthWebViewActivity,
                                           private val accountChooserEnabled: Boolean) : WebBridgeResponses() {
    private var acrumb: String? = null
    private var specId: String? = null
    open lateinit var googleAccountProvider: GoogleAccountProvider

    /**
     * The provider is built during construction with a listener that captures this activity.
     * createGoogleAccountProvider is open, so a subclass can supply a different provider.
     */
    init {
        googleAccountProvider = createGoogleAccountProvider(activity)
    }

    private fun loadUrlWithResult(activity: AuthWebViewActivity, result: AuthRequestMaps) {
        val uriBuilder = Uri.parse(activity.webView.url).buildUpon()
        uriBuilder.appendParameters(result.params)

        val storedInputs: MutableMap<String, String?> = mutableMapOf()
        storedInputs["acrumb"] = acrumb
        uriBuilder.appendParameters(storedInputs)

        // Marks the activity as inside the Google flow, and onError sets this back to false.
        activity.isGooglePlusFlow = true

        val uri: Uri
        // Only a non-empty stored specId is applied to the built URI through
        // replaceQueryParameter. Otherwise the URI is used as built.
        if (specId != null && specId!!.isNotEmpty()) {
            val builtUri = uriBuilder.build()
            uri = builtUri.replaceQueryParameter("specId", specId!!)
        } else {
            uri = uriBuilder.build()
        }
        activity.webView.loadUrl(uri.toString(), result.headers)
    }

    open fun createGoogleAccountProvider(activity: AuthWebViewActivity): GoogleAccountProvider =
            GoogleAccountProvider(object : GoogleAccountProvider.AccountListener {
                override fun onAccountReady(result: AuthRequestMaps) {
                    loadUrlWithResult(activity, result)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    // A user cancel is logged as an event, and any other code is logged as an
                    // error with its message.
                    if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == errorCode) {
                        AnalyticsLogger.getInstance().logEvent("phnx_gpst_sign_in_google_cancel", null)
                    } else {
                        AnalyticsLogger.getInstance().logError("phnx_gpst_sign_in_google_failure", errorCode, errorMsg)
                    }
                    activity.isGooglePlusFlow = false
                    // When the activity should not finish, the current page is reloaded so the web
                    // flow can go on. A null URL leaves the page as it is.
                    if (activity.shouldFinish()) {
                        activity.finish()
                    } else {
                        val URL = activity.webView.url
                        // if the URL is null, do nothing
                        if (URL != null) {
                            activity.webView.loadUrl(URL)
                        }
                    }
                }
            })

    open fun onActivityResult(requestCode: Int,
                              resultCode: Int,
                              intent: Intent?,
                              activity: BaseWebViewActivity) {
        googleAccountProvider.handleSignInIntent(activity, intent)
    }

    fun shouldInterceptRequest(activity: BaseWebViewActivity, url: String?): WebResourceResponse {
        val parsed = Uri.parse(url)
        // Both values are stored for loadUrlWithResult. Each intercepted request overwrites them,
        // setting them to null when the query lacks them.
        acrumb = parsed.getQueryParameter("acrumb")
        specId = parsed.getQueryParameter("specId")

        // only when account chooser enabled, load account chooser activity
        if (accountChooserEnabled) {
            val signInIntent = googleAccountProvider.getSignInIntent(activity)
            AnalyticsLogger.getInstance().logEvent("phnx_gpst_account_chooser_start", null)
            activity.startActivityForResult(signInIntent, 4778)
        }
        // returning a canned response until we get an account
        return WebBridgeResponses.waitingResponse("GPST")
    }
}
