/*
 * Supports Play Integrity attestation in three steps. It fetches a server nonce for the cached
 * encoded device id, asks the Integrity API for a token bound to that nonce, and builds the JSON
 * payload for the attestation request. requestIntegrityToken uses Tasks.await, which blocks the
 * calling thread until the token task finishes. Parse failures and token failures are logged and
 * come back as empty strings rather than exceptions, so callers must check for "".
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.util.concurrent.ExecutionException
import okhttp3.Headers.Companion.headersOf
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches a server nonce for this device. HTTP failures propagate as HttpResponseException, but
 * a body that can't be parsed comes back as "".
 */
@Throws(HttpResponseException::class)
fun fetchNonce(context: Context): String {
    val uri = buildNonceUri(context, DeviceIdHolder.getDeviceId(context))
    val getNonceResponseResult = NetworkClient.getInstance(context).postFormForBody(context, uri.toString(), headersOf())
    return parseNonce(getNonceResponseResult)
}

fun parseNonce(result: String): String {
    return try {
        val response = JSONObject(result)
        // optString returns "" when the key is absent, so a valid JSON body with no nonce also
        // yields "", and in that case nothing is logged.
        response.optString("nonce")
    } catch (ex: JSONException) {
        AnalyticsLogger.getInstance().logErrorMessage(
            "phnx_play_int_attest_failure",
            "JSON Parsing exception"
        )
        ""
    }
}

fun requestIntegrityToken(context: Context, nonce: String): String {
    var integrityToken = ""
    val integrityManager: IntegrityManager = IntegrityManagerFactory.create(context)
    val integrityTokenTask = integrityManager.requestIntegrityToken(
        IntegrityTokenRequest.builder().setCloudProjectNumber(1002685013352L).setNonce(nonce).build()
    )

    try {
        val playIntegrityResponse = Tasks.await(integrityTokenTask)
        AnalyticsLogger.getInstance().logEvent(
            "phnx_play_int_attest_success",
            null
        )
        // On success the token replaces the initial "". Any failure leaves it as "" after logging.
        // ExecutionException, which is the task's own failure, is logged under a separate event
        // name from other errors such as interruption.
        integrityToken = playIntegrityResponse.token()
    } catch (ex: ExecutionException) {
        AnalyticsLogger.getInstance().logErrorMessage(
            "phnx_play_int_attest_google_api_failure",
            "ExecutionException: " + ex.localizedMessage
        )
    } catch (ex: Exception) {
        AnalyticsLogger.getInstance().logErrorMessage(
            "phnx_play_int_attest_failure",
            ex.message
        )
    }
    return integrityToken
}

fun buildNonceUri(context: Context, deviceId: String): Uri {
    // The host comes from BaseUri.formatTopLevelDomain filling the api.device template. The query
    // carries the device id, package name, app version, SDK level and the fixed attestation type.
    val uri = Uri.Builder()
        .scheme("https")
        .authority(BaseUri.formatTopLevelDomain(context, "api.device.%s"))
        .appendEncodedPath("v1/device/android/attestation")
        .appendEncodedPath("nonce")
        .appendQueryParameter("deviceId", deviceId)
        .appendQueryParameter("appId", context.packageName)
        .appendQueryParameter("appVersion", BaseUri.getAppVersion2(context))
        .appendQueryParameter("sdkVersion", Build.VERSION.SDK_INT.toString())
        .appendQueryParameter("attestationType", "play-integrity")
        .build()
    return uri
}

@Throws(JSONException::class)
fun buildAttestationJson(context: Context, token: String, deviceId: String): JSONObject =
    JSONObject().apply {
        // These fields mirror the nonce URI's query parameters, with the token added. Here the
        // caller supplies the device id, while buildAttestationPayload passes the cached encoded
        // one.
        put("deviceId", deviceId)
        put("attestationType", "play-integrity")
        put("token", token)
        put("appId", context.packageName)
        put("appVersion", BaseUri.getAppVersion2(context))
        put("sdkVersion", Build.VERSION.SDK_INT.toString())
    }

/**
 * This builds attestation payload to perform attestation request, it appends 2 new parameters to the JSON data compared to buildAttestationJson:
 * 1. nonce: nonce received to perform attestation
 * 2. signedNonce: the signed nonce
 *
 * It also wraps the data in a top level object that carries a platform entry.
 * */
@Throws(JSONException::class)
fun buildAttestationPayload(context: Context, attestationJws: String, nonce: String, signedNonce: String): JSONObject =
    buildAttestationJson(context, attestationJws, DeviceIdHolder.getDeviceId(context)).apply {
        // Resulting shape: {"data": {deviceId, attestationType, token, appId, appVersion,
        // sdkVersion, nonce, signedNonce}, "platform": "android"}.
        put("nonce", nonce)
        put("signedNonce", signedNonce)
    }.let { JSONObject().apply { put("data", it);put("platform", "android") } }
