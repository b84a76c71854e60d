/*
 * Routes the page's security-key requests to this handler's own FidoCredentialProvider, and passes
 * activity results back to it. handleRequest reads the data query parameter and, only when
 * tryReset claims the provider, starts sign-in or registration by path prefix. It always returns
 * getFidoResponse, so later polls of the same URL receive the pending reply until the result
 * arrives.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse

internal open class FidoWebHandler : WebBridgeResponses() {
    private var fidoProvider: FidoCredentialProvider = FidoCredentialProvider()

    internal open fun getFidoProvider(): FidoCredentialProvider {
        return fidoProvider
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: BaseWebViewActivity) {
        // Cancellation is only logged; data is still passed on, and a null Intent makes the
        // provider store a failed reply.
        if (resultCode == Activity.RESULT_CANCELED) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_register_cancelled", null)
        }
        getFidoProvider().onActivityResult(data, requestCode)
    }

    open fun handleRequest(activity: BaseWebViewActivity, url: String?): WebResourceResponse {
        val wuri = Uri.parse(url)
        val data = wuri.getQueryParameter(DATA_PAYLOAD)
        if (getFidoProvider().tryReset()) {
            when {
                wuri.path!!.startsWith("/phoenix/v1/getSecurityKey") -> getFidoProvider().authenticate(activity, data)
                wuri.path!!.startsWith("/phoenix/v1/createSecurityKey") -> getFidoProvider().register(activity, data)
            }
        }
        return getFidoProvider().getFidoResponse()
    }

    companion object {
        private const val DATA_PAYLOAD = "data"
    }
}
