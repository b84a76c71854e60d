/*
 * Answers the page's FIDO availability check. Without Google Play it replies unsupported at once.
 * Otherwise only a successful tryReset starts checkAvailability, and the provider's stored or
 * pending reply is returned, so the page polls until the answer arrives.
 */
package com.quatador.mobile.platform.phoenix.core

import android.webkit.WebResourceResponse

internal open class FidoAvailabilityHandler : WebBridgeResponses() {
    private var fidoProvider: FidoCredentialProvider = FidoCredentialProvider()

    internal open fun getFidoProvider(): FidoCredentialProvider {
        return fidoProvider
    }

    open fun handleAvailabilityCheck(activity: BaseWebViewActivity, url: String?): WebResourceResponse {
        if (!PhoenixHelper.isGooglePlayAvailable(activity)) {
            return getFidoProvider().capabilitiesResponse(false)
        }
        if (getFidoProvider().tryReset()) {
            getFidoProvider().checkAvailability(activity)
        }
        return getFidoProvider().getFidoResponse()
    }
}
