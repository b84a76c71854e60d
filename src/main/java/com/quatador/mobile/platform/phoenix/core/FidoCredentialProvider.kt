/*
 * Passes a web page's FIDO2 sign-in, registration and capability requests to the Google Play
 * Services FIDO2 client, and returns the results as JSON WebResourceResponse objects through a
 * polling protocol. A caller first wins tryReset, then starts authenticate, register or
 * checkAvailability. These set pendingResponse at once on bad input, or later from Task listeners
 * and from onActivityResult when the system FIDO activity returns. Meanwhile the page polls
 * getFidoResponse, which answers 202 pending until a reply is stored, then returns that reply once
 * and marks the provider ready for the next operation. State changes are guarded by the provider's
 * monitor, through @Synchronized methods and synchronized blocks in the callbacks.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.ConditionVariable
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebResourceResponse
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream

// Responsible for creating and retrieving FIDO credentials
internal open class FidoCredentialProvider {

    /**
     * Created at most once per provider by ensureClient, on the UI thread; it is read only after
     * ensureClient has returned, since reading a lateinit property before it is set throws.
     */
    private lateinit var _fido2ApiClient: Fido2ApiClient

    /**
     * Reply waiting to be collected by getFidoResponse; it is null while an operation is still
     * running. When an operation ends, it holds a success, capabilities or failed JSON reply.
     */
    private var pendingResponse: WebResourceResponse? = null
    /**
     * True when no operation is in progress. tryReset sets it to false to claim the provider, and
     * getFidoResponse sets it back only when it hands out a stored reply, so each reply is
     * collected before another operation can start.
     */
    private var isReady = true

    /**
     * Receives the result Intent of the FIDO activity, which carries either FIDO2_ERROR_EXTRA or
     * FIDO2_RESPONSE_EXTRA as serialized bytes. Each branch stores a reply for the next poll. A
     * null Intent, or one with neither extra, stores a failed reply.
     */
    @Synchronized
    internal open fun onActivityResult(fidoResponse: Intent?, requestCode: Int) {
        if (fidoResponse == null) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_get_response_error", "Response from Fido is null or empty")
            pendingResponse = failedResponse()
            return
        }
        // The error bytes are decoded only to get a message for analytics; the page receives just
        // the generic failed reply. A null errorMessage keeps the default text.
        if (fidoResponse.hasExtra("FIDO2_ERROR_EXTRA")) {
            var error = "Received error response from Google Play Services FIDO2 API"
            val errorBytes = fidoResponse.getByteArrayExtra("FIDO2_ERROR_EXTRA")
            if (errorBytes != null) {
                error = AuthenticatorErrorResponse.deserializeFromBytes(errorBytes).errorMessage ?: error
            }
            pendingResponse = failedResponse()
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_get_response_error", error)
        } else if (fidoResponse.hasExtra("FIDO2_RESPONSE_EXTRA")) {
            fidoResponse.getByteArrayExtra("FIDO2_RESPONSE_EXTRA")?.let {
                // requestCode tells which flow launched the activity and so picks the matching
                // deserializer: assertion for sign-in, attestation for registration. Any other
                // code leaves pendingResponse unchanged, and polls keep receiving the pending
                // reply.
                when (requestCode) {
                    REQUEST_CODE_AUTH -> {
                        AnalyticsLogger.getInstance().logEvent("phnx_fido_auth_extract_response_from_fido_success", null)
                        pendingResponse = buildAuthResponse(AuthenticatorAssertionResponse.deserializeFromBytes(it))
                    }
                    REQUEST_CODE_REGISTER -> {
                        AnalyticsLogger.getInstance().logEvent("phnx_fido_register_extract_response_from_fido_success", null)
                        pendingResponse = buildRegisterResponse(AuthenticatorAttestationResponse.deserializeFromBytes(it))
                    }
                }
            } ?: run {
                // Reached when the extra key is present but its byte array is null.
                pendingResponse = failedResponse()
                AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_get_response_error", "Response from Fido is null or empty")
            }
        } else {
            pendingResponse = failedResponse()
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_get_response_error", "Bad response from Fido Client")
        }
    }

    /**
     * Polled by the page. If isReady is already true, no operation has been claimed since the last
     * delivered reply, so any stale reply is dropped and the pending reply is returned without
     * changing state. Otherwise a stored reply is returned once and isReady is set back to true.
     * When nothing is stored yet, the 202 pending reply tells the page to ask again.
     */
    @Synchronized
    open fun getFidoResponse(): WebResourceResponse {
        if (isReady) {
            pendingResponse = null
            PhoenixUtils.Logger.logWarning(TAG, "getFidoResponse() is called in a wrong order")
        }
        pendingResponse?.let {
            isReady = true
            return it
        } ?: return pendingResponse()
    }

    /**
     * Claims the provider for a new operation. It returns true only when idle, after clearing any
     * leftover reply. While an operation runs it returns false, so repeated requests during
     * polling do not start a second operation.
     */
    @Synchronized
    open fun tryReset(): Boolean {
        if (isReady) {
            isReady = false
            pendingResponse = null
            return true
        }
        return false
    }

    /**
     * Asks the client for a sign-in PendingIntent and launches it against the activity; the result
     * comes back through onActivityResult with REQUEST_CODE_AUTH. The listeners fire after this
     * method returns, when the caller's lock is no longer held, which is why they lock the
     * provider themselves.
     */
    @VisibleForTesting
    open fun startAuthentication(
        activity: AppCompatActivity,
        options: PublicKeyCredentialRequestOptions
    ) {
        ensureClient(activity)
        _fido2ApiClient.getSignIntent(options).addOnSuccessListener { pendingIntent ->
            if (pendingIntent.hasPendingIntent()) {
                try {
                    pendingIntent.launchPendingIntent(activity, REQUEST_CODE_AUTH)
                } catch (e: IntentSender.SendIntentException) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_auth_launch_intent_error", e.message)
                    // If the launch fails, onActivityResult will not run for this request, so a
                    // failed reply is stored here to end the polling.
                    synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                } catch (e: ActivityNotFoundException) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_auth_launch_intent_error", e.message)
                    synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                }
            } else {
                // Nothing is stored in this case, so pendingResponse stays null and polls keep
                // getting the pending reply.
                PhoenixUtils.Logger.logDebug(TAG, "Bad Response from GMS Task Callback, should never happen")
            }
        }.addOnFailureListener {
            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
        }
    }

    /**
     * Same flow as startAuthentication, but it uses the register intent and REQUEST_CODE_REGISTER,
     * so onActivityResult picks the attestation parser.
     */
    @VisibleForTesting
    open fun startRegistration(
        activity: AppCompatActivity,
        options: PublicKeyCredentialCreationOptions
    ) {
        ensureClient(activity)
        _fido2ApiClient.getRegisterIntent(options).addOnSuccessListener { pendingIntent ->
            if (pendingIntent.hasPendingIntent()) {
                try {
                    pendingIntent.launchPendingIntent(activity, REQUEST_CODE_REGISTER)
                } catch (e: IntentSender.SendIntentException) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_register_launch_intent_error", e.message)
                    synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                } catch (e: ActivityNotFoundException) {
                    AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_register_launch_intent_error", e.message)
                    synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                }
            } else {
                PhoenixUtils.Logger.logDebug(TAG, "Bad Response from GMS Task Callback, should never happen")
            }
        }.addOnFailureListener {
            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
        }
    }

    /**
     * Starts a sign-in from the page's data parameter, a Base64 string holding the request options
     * JSON. Empty or null input stores a failed reply at once. It only writes pendingResponse and
     * never touches isReady, so it relies on a successful tryReset beforehand.
     */
    @Synchronized
    open fun authenticate(activity: AppCompatActivity, authenticateRequest: String?) {
        if (TextUtils.isEmpty(authenticateRequest)) {
            pendingResponse = failedResponse()
            return
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the second
            // catch turns that into a failed reply. Kotlin's String(ByteArray) reads the decoded
            // bytes as UTF-8.
            val decoded = Base64.decode(authenticateRequest?.toByteArray(), Base64.DEFAULT)
            val decodeOptions = String(decoded)
            startAuthentication(activity, parseAuthenticateOptions(decodeOptions))
            // Logged once the sign intent has been requested; the launch itself happens later, in
            // startAuthentication's success listener, and can still fail.
            AnalyticsLogger.getInstance().logEvent("phnx_fido_auth_launch_intent_success", null)
        } catch (e: JSONException) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_auth_get_request_options_json_exception", e.message)
            pendingResponse = failedResponse()
        } catch (e: IllegalArgumentException) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_auth_get_request_options_json_exception", e.message)
            pendingResponse = failedResponse()
        }
    }

    /**
     * Answers whether a user-verifying platform authenticator exists. If reflection cannot find
     * the client method, it stores a capabilities reply of false instead of calling the method.
     */
    @Synchronized
    open fun checkAvailability(activity: AppCompatActivity) {
        if (!isFidoApiAvailable("isUserVerifyingPlatformAuthenticatorAvailable")) {
            pendingResponse = capabilitiesResponse(false)
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_api_unavailable", "phnx_fido_api_unavailable_login")
            return
        }
        ensureClient(activity)
        // Success sets the capabilities reply; failure sets a failed reply.
        _fido2ApiClient.isUserVerifyingPlatformAuthenticatorAvailable().addOnSuccessListener {
            pendingResponse = capabilitiesResponse(it)
        }.addOnFailureListener {
            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
        }
    }

    /**
     * Registration counterpart of authenticate, with the same Base64 decoding, empty-input check
     * and exception handling. The options go through parseRegisterOptions and startRegistration.
     */
    @Synchronized
    open fun register(activity: AppCompatActivity, registerRequest: String?) {
        if (TextUtils.isEmpty(registerRequest)) {
            pendingResponse = failedResponse()
            return
        }
        try {
            val decoded = Base64.decode(registerRequest?.toByteArray(), Base64.DEFAULT)
            val decodeOptions = String(decoded)
            startRegistration(activity, parseRegisterOptions(decodeOptions))
            AnalyticsLogger.getInstance().logEvent("phnx_fido_register_launch_intent_success", null)
        } catch (e: JSONException) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_register_get_request_options_json_exception", e.message)
            pendingResponse = failedResponse()
        } catch (e: IllegalArgumentException) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_fido_register_get_request_options_json_exception", e.message)
            pendingResponse = failedResponse()
        }
    }

    @VisibleForTesting
    @Synchronized
    open fun ensureClient(activity: AppCompatActivity) {
        if (::_fido2ApiClient.isInitialized) {
            return
        }
        val conditionVariable = ConditionVariable()
        activity.runOnUiThread {
            _fido2ApiClient = Fido.getFido2ApiClient(activity)
            conditionVariable.open()
        }
        conditionVariable.block()
    }

    /**
     * Reads WebAuthn creation options from the top level of the JSON, without the publicKey
     * wrapper that parseAuthenticateOptions expects. challenge, rp.id, rp.name, user.id and
     * user.displayName are required, and a missing key throws JSONException. Icons,
     * pubKeyCredParams, excludeCredentials and timeout are optional. A timeout is passed on
     * unchanged as seconds, so 60 becomes 60.0.
     */
    private fun parseRegisterOptions(registerOptions: String): PublicKeyCredentialCreationOptions {
        val requestData = JSONObject(registerOptions)
        val optionsBuilder = PublicKeyCredentialCreationOptions.Builder()

        // challenge
        val challengeString = requestData.getString("challenge")
        val challenge = Base64.decode(challengeString, Base64.DEFAULT)
        optionsBuilder.setChallenge(challenge)

        // rp Entity
        val rp = requestData.getJSONObject("rp")
        // A missing rp icon becomes null here, whereas a missing user icon below becomes an empty
        // string.
        optionsBuilder.setRp(
            PublicKeyCredentialRpEntity(
                rp.getString("id"),
                rp.getString("name"),
                if (rp.has("icon")) rp.getString("icon") else null
            )
        )

        // user entity
        val user = requestData.getJSONObject("user")
        // The user handle is the user's id, Base64-decoded like the challenge.
        val userDisplayName = user.getString("displayName")
        // displayName fills both the name and the displayName arguments; the JSON's user.name is
        // never read.
        optionsBuilder.setUser(
            PublicKeyCredentialUserEntity(
                Base64.decode(user.getString("id"), Base64.DEFAULT),
                userDisplayName,
                if (user.has("icon")) user.getString("icon") else "",
                userDisplayName
            )
        )

        // param
        val parameters = ArrayList<PublicKeyCredentialParameters>()
        // Without pubKeyCredParams, the builder gets an empty parameter list. Each entry needs a
        // type and a numeric alg, for example {"type":"public-key","alg":-7}.
        if (requestData.has("pubKeyCredParams")) {
            val pubKeyCredParams = requestData.getJSONArray("pubKeyCredParams")
            for (i in 0 until pubKeyCredParams.length()) {
                val param = pubKeyCredParams.getJSONObject(i)
                parameters.add(
                    PublicKeyCredentialParameters(
                        param.getString("type"),
                        param.getInt("alg")
                    )
                )
            }
        }
        optionsBuilder.setParameters(parameters)

        // exclude (blacklist)
        val excludeList = createCredentialList()
        // Each excluded credential id is Base64-decoded to raw bytes, and the transports argument
        // is left null.
        if (requestData.has("excludeCredentials")) {
            val excludeCredentials = requestData.getJSONArray("excludeCredentials")
            for (i in 0 until excludeCredentials.length()) {
                val cred = excludeCredentials.getJSONObject(i)
                excludeList.add(
                    PublicKeyCredentialDescriptor(
                        cred.getString("type"), Base64.decode(
                            cred.getString("id").toByteArray(),
                            Base64.DEFAULT
                        ), null
                    )
                )
            }
        }
        optionsBuilder.setExcludeList(excludeList)

        // timeout
        optionsBuilder.setTimeoutSeconds(if (requestData.has("timeout")) requestData.getLong("timeout").toDouble() else null)

        // filter platform only
        optionsBuilder.setAuthenticatorSelection(AuthenticatorSelectionCriteria.Builder().setAttachment(Attachment.PLATFORM).build())

        return optionsBuilder.build()
    }

    /**
     * Reads sign-in options nested under publicKey. rpId, challenge and allowCredentials are
     * required, so a request without an allowCredentials array throws JSONException and ends as a
     * failed reply. An empty array gives an empty allow list.
     */
    private fun parseAuthenticateOptions(options: String): PublicKeyCredentialRequestOptions {
        val requestOptions = JSONObject(options).getJSONObject("publicKey")
        val optionsBuilder = PublicKeyCredentialRequestOptions.Builder()
        val rpId = requestOptions.getString("rpId")
        val challenge = requestOptions.getString("challenge")
        val allowCredentials = requestOptions.getJSONArray("allowCredentials")
        val credentialDescriptors = ArrayList<PublicKeyCredentialDescriptor>()
        for (i in 0 until allowCredentials.length()) {
            val credential = allowCredentials.getJSONObject(i)
            credentialDescriptors.add(
                PublicKeyCredentialDescriptor(
                    credential.getString("type"),
                    Base64.decode(credential.getString("id"), Base64.DEFAULT),
                    null
                )
            )
        }
        optionsBuilder
            .setRpId(rpId)
            .setChallenge(Base64.decode(challenge, Base64.DEFAULT))
            .setAllowList(credentialDescriptors)

        // optDouble returns NaN when timeout is absent or not a number, so the timeout is set only
        // for a real value; 30, for example, gives 30.0 seconds.
        val timeout = requestOptions.optDouble("timeout")
        if (!timeout.isNaN()) {
            optionsBuilder.setTimeoutSeconds(timeout)
        }

        return optionsBuilder.build()
    }

    /**
     * Builds the sign-in success reply:
     * {"status":"success","data":{"id","rawId","response":{clientDataJSON, authenticatorData,
     * signature}}}. id and rawId both carry the encoded key handle.
     */
    @VisibleForTesting
    open fun buildAuthResponse(response: AuthenticatorAssertionResponse): WebResourceResponse {
        val clientDataJson = base64Encode(response.clientDataJSON)
        val authSignature = base64Encode(response.signature)
        val authenticatorData = base64Encode(response.authenticatorData)
        val authenticatorId = base64Encode(response.keyHandle)

        val authResponse = JSONObject()
        authResponse.put("id", authenticatorId)
        authResponse.put("rawId", authenticatorId)

        val responseObject = JSONObject()
        responseObject.put("clientDataJSON", clientDataJson)
        responseObject.put("authenticatorData", authenticatorData)
        responseObject.put("signature", authSignature)
        authResponse.put("response", responseObject)

        val fidoResponse = JSONObject()
        fidoResponse.put("status", "success")
        fidoResponse.put("data", authResponse)
        val fidoResponseBytes = fidoResponse.toString().toByteArray(Charsets.UTF_8)
        val inputStream = ByteArrayInputStream(fidoResponseBytes)
        return WebResourceResponse("application/json", "UTF-8", inputStream)
    }

    /**
     * Reply shape: {"status":"success","capabilities":{"pa":{"status":supported}}}. The outer
     * status is success even when supported is false. FidoAvailabilityHandler also calls this
     * directly, without touching the provider's state.
     */
    open fun capabilitiesResponse(supported: Boolean): WebResourceResponse {
        val pa = JSONObject()
        pa.put("status", supported)
        val capabilities = JSONObject()
        capabilities.put("pa", pa)

        val response = JSONObject()
        response.put("status", "success")
        response.put("capabilities", capabilities)

        val responseBytes = response.toString().toByteArray(Charsets.UTF_8)
        val inputStream = ByteArrayInputStream(responseBytes)
        return WebResourceResponse("application/json", "UTF-8", inputStream)
    }

    /**
     * Open so that tests can supply their own list for the excluded credentials.
     */
    @VisibleForTesting
    open fun createCredentialList(): MutableList<PublicKeyCredentialDescriptor> {
        return ArrayList<PublicKeyCredentialDescriptor>()
    }

    /**
     * Registration counterpart of buildAuthResponse. Its response object holds clientDataJSON and
     * attestationObject instead of authenticatorData and signature.
     */
    @VisibleForTesting
    open fun buildRegisterResponse(response: AuthenticatorAttestationResponse): WebResourceResponse {
        val clientDataJson = base64Encode(response.clientDataJSON)
        val attObject = base64Encode(response.attestationObject)
        val authenticatorId = base64Encode(response.keyHandle)

        val authResponse = JSONObject()
        authResponse.put("id", authenticatorId)
        authResponse.put("rawId", authenticatorId)

        val responseObject = JSONObject()
        responseObject.put("clientDataJSON", clientDataJson)
        responseObject.put("attestationObject", attObject)
        authResponse.put("response", responseObject)

        val fidoResponse = JSONObject()
        fidoResponse.put("status", "success")
        fidoResponse.put("data", authResponse)
        val fidoResponseBytes = fidoResponse.toString().toByteArray(Charsets.UTF_8)
        val inputStream = ByteArrayInputStream(fidoResponseBytes)
        return WebResourceResponse("application/json", "UTF-8", inputStream)
    }

    /**
     * Shared failure body {"status":"failed"}, with no status code set here. It carries no detail;
     * error text goes only to analytics.
     */
    private fun failedResponse(): WebResourceResponse {
        val fidoResponse = JSONObject()
        fidoResponse.put("status", "failed")
        val fidoResponseBytes = fidoResponse.toString().toByteArray(Charsets.UTF_8)
        val inputStream = ByteArrayInputStream(fidoResponseBytes)
        return WebResourceResponse("application/json", "UTF-8", inputStream)
    }

    /**
     * Body {"status":"pending"} with HTTP status 202. getFidoResponse returns it while no reply is
     * stored, so the page polls again.
     */
    private fun pendingResponse(): WebResourceResponse {
        val fidoResponse = JSONObject()
        fidoResponse.put("status", "pending")
        val fidoResponseBytes = fidoResponse.toString().toByteArray(Charsets.UTF_8)
        val inputStream = ByteArrayInputStream(fidoResponseBytes)
        val resp = WebResourceResponse("application/json", "UTF-8", inputStream)
        resp.setStatusCodeAndReasonPhrase(202, "For long polling")
        return resp
    }

    /**
     * Base64.DEFAULT inserts a newline every 76 characters and at the end, so the encoded values
     * placed in replies contain those line breaks.
     */
    private fun base64Encode(bytes: ByteArray): String {
        return String(Base64.encode(bytes, Base64.DEFAULT))
    }

    companion object {
        private const val TAG = "FidoCredentialProvider"
        /**
         * Request codes passed to launchPendingIntent; onActivityResult uses them to tell a
         * sign-in result from a registration result.
         */
        private const val REQUEST_CODE_AUTH = 3437
        private const val REQUEST_CODE_REGISTER = 3438

        /**
         * Reflection check that Fido has a public method a taking an Activity and that
         * Fido2ApiClient has a public no-argument method named methodName. It returns false if
         * either lookup throws NoSuchMethodException.
         */
        @JvmStatic
        fun isFidoApiAvailable(methodName: String): Boolean {
            return try {
                Fido::class.java.getMethod("a", Activity::class.java)
                Fido2ApiClient::class.java.getMethod(methodName)
                true
            } catch (e: NoSuchMethodException) {
                PhoenixUtils.Logger.logDebug(TAG, "FIDO2 api is lower than 18.1.0, cannot detect device Fido Eligibility")
                false
            }
        }
    }
}
