/*
 * Supplies a phone number to the registration web page through intercepted requests. If no number
 * is known, the first handleRequest builds a PhoneHintRequester, launches the hint picker and
 * answers with a waiting response. onActivityResult then stores the picked number and reloads the
 * page, or finishes the activity when there is no URL, so the next handleRequest returns the
 * number as JSON. A number passed to the constructor skips the picker.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.content.IntentSender
import android.text.TextUtils
import android.webkit.WebResourceResponse

internal open class PhoneNumberRegistrationHandler(initialPhoneNumber: String?) : WebBridgeResponses() {
    private var pickerLaunched: Boolean = false
    /**
     * Set by handleRequest before the picker launches, and onActivityResult relies on it.
     */
    open lateinit var phoneNumberProvider: PhoneHintRequester
    open var phoneNumber: String = ""

    init {
        // in case native app found some phone numbers in the device
        if (initialPhoneNumber != null) {
            phoneNumber = initialPhoneNumber
        }
    }

    private fun loadOrFinish(activity: BaseWebViewActivity) {
        val url = activity.webView.url
        if (url == null || url.isEmpty()) {
            // nothing to reload, so close the activity instead
            if (!activity.isFinishing) {
                activity.finish()
            }
        } else {
            activity.webView.loadUrl(url, activity.headers)
        }
    }

    open fun onActivityResult(requestCode: Int,
                              resultCode: Int,
                              intent: Intent?,
                              activity: BaseWebViewActivity) {
        // An empty extracted number is logged as a picker failure, but the page is still reloaded
        // and then receives the empty number.
        phoneNumber = phoneNumberProvider.extractPhoneNumber(requestCode, intent)

        if (!TextUtils.isEmpty(phoneNumber)) {
            AnalyticsLogger.getInstance().logEvent("phnx_reg_phone_flow_picker_success", null)
        } else {
            AnalyticsLogger.getInstance().logEvent("phnx_reg_phone_flow_picker_failure", null)
        }
        loadOrFinish(activity)
    }

    fun handleRequest(activity: BaseWebViewActivity, url: String?): WebResourceResponse {
        val eventParams = HashMap<String, Any>()

        // The picker launches at most once per handler. After that, the current number is returned
        // even if it is empty.
        if (TextUtils.isEmpty(phoneNumber) && !pickerLaunched) {
            //launch the picker only once
            pickerLaunched = true
            phoneNumberProvider = PhoneHintRequester(activity)
            try {
                launchPicker()
                eventParams.put("p_flow_type", "PhoneRegWithPhoneNumberPicker")
                AnalyticsLogger.getInstance().logEvent("phnx_reg_phone_flow_start", eventParams)
                return WebBridgeResponses.waitingResponse("phone")
            } catch (e: IntentSender.SendIntentException) {
                AnalyticsLogger.getInstance().logEvent("phnx_reg_phone_flow_failure", null)
                return WebBridgeResponses.failedResponse("phone")
            }

        } else if (!pickerLaunched) {
            eventParams.put("p_flow_type", "PhoneRegWithDefaultNumber")
            AnalyticsLogger.getInstance().logEvent("phnx_reg_phone_flow_start", eventParams)
        }
        return buildResponseForNumber(phoneNumber)
    }

    @Throws(IntentSender.SendIntentException::class)
    open fun launchPicker() {
        phoneNumberProvider.launchHint()
    }

    companion object PhoneFlowResponses {
        fun buildResponseForNumber(phoneNumber : String?): WebResourceResponse {
            val result = WebBridgeResponses.toJson("phone", phoneNumber!!)
            return WebBridgeResponses.toWebResponse(result)
        }
    }
}
