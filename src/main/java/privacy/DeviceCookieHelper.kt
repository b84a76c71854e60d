/*
 * Obtains and stores a DPoP proof for the device cookie endpoint, keeps its signing key pair
 * present, and builds the headers and bodies sent to that endpoint. getOrCreateDpopKey reads a
 * proof from AgentAuthPrefs and creates and saves one only when none is stored. fetchDeviceCookies
 * posts that proof with promoted cookies, and getAuthHeaders pairs the stored proof with the
 * stored access token. isDpopKeyExpired and needsDeviceCookieRefresh use the stored expiry and
 * refresh time to decide whether a new fetch is due.
 */
package privacy

import acookie.AcookieProvider
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.WorkerThread
import dpop.AgentKeyStore
import dpop.DpopProofGenerator
import org.json.JSONObject
import java.util.HashMap

/**
 * Helper for DPoP-based agent authentication and device cookie requests.
 */
internal object DeviceCookieHelper {

    /**
     * These are header names for getAuthHeaders; fetchDeviceCookies writes the same names as
     * literals.
     */
    private val COOKIE_HEADER = "Cookie"
    private val DPOP_HEADER = "DPoP"
    private val AUTHORIZATION_HEADER = "Authorization"

    /**
     * This must stay off the main thread because it blocks on the promoted cookie lookup and on
     * the network post.
     */
    @WorkerThread
    @JvmStatic
    fun fetchDeviceCookies(context: Context, dPoPToken: String): JSONObject {
        val uri = getDeviceCookieUri(context).toString()

        val requestBody = JSONObject().apply {
            put(RequestParams.sourceKey, RequestParams.sdkName)
            put(RequestParams.sourceVersionKey, RequestParams.sdkVersion)
            put(RequestParams.appSourceKey, context.packageName)
            // getAppVersionName returns an empty string on failure, so this key is always present.
            put(RequestParams.appSourceVersionKey, Identifiers.getAppVersionName(context))
        }

        // Build headers map
        val headers = HashMap<String, String>().apply {
            put("DPoP", dPoPToken)
            val a1Cookie = AcookieProvider.getInstance(context)?.getPromotedCookieBlocking()?.a1Cookie?.toString()
            val a3Cookie = AcookieProvider.getInstance(context)?.getPromotedCookieBlocking()?.a3Cookie?.toString()
            // The header is the a1 cookie alone, or "a1;a3" when a3 is not blank (a1 "x" with a3
            // "y" gives "x;y"). With no a1 cookie, no Cookie header is sent, even when an a3
            // cookie exists.
            if (a1Cookie != null) put("Cookie", if(a3Cookie.isNullOrBlank()) a1Cookie else "$a1Cookie;$a3Cookie")
        }

        return PrivacyNetworkClient.post(uri, headers, requestBody)
    }

    /**
     * Returns null when PrivacyUtils.isAllowed is false. On any exception it logs and returns
     * whatever dPoPToken held at that moment, which may be the empty value that was read.
     */
    @JvmStatic
    fun getOrCreateDpopKey(context: Context): String? {
        var dPoPToken: String? = null
        try {
            if (!PrivacyUtils.isAllowed) return null

            val prefs = AgentAuthPrefs
            dPoPToken = prefs.getDpopToken(context)

            // Once a proof is stored, every later call returns that same proof. Only a missing or
            // empty value leads to creating one.
            if (dPoPToken.isNullOrEmpty()) {

                // Create a DPoP proof for the device cookie endpoint
                val dCookieUri = getDeviceCookieUri(context)
                dPoPToken = DpopProofGenerator.createProof("sdk_privacy_agentAuthKey", "POST", dCookieUri, null)
                prefs.saveDpopToken(context, dPoPToken)
            }
        } catch (e: Exception) {
            PrivacyLogger
                .newBuilder()
                .withErrorMessage(e.toString())
                .send(context, "privacy_dpop_create_failure")
        }
        return dPoPToken
    }


    /**
     * This is idempotent: it returns true at once when the key alias already exists, and otherwise
     * generates the pair. It returns false when not allowed or when generation throws.
     */
    @JvmStatic
    fun ensureDpopKeyPair(): Boolean {
        if (!PrivacyUtils.isAllowed) return false
        return try {
            if (AgentKeyStore.hasKeyPair("sdk_privacy_agentAuthKey")) return true

            AgentKeyStore.generateKeyPair("sdk_privacy_agentAuthKey")
            true
        } catch (e: Exception) {
            DebugLog.error("AgentAuthHelper", "Failed to generate keypair", e)
            false
        }
    }

    /**
     * This always uses https, with authority "consent." + namespace + ".example" and path
     * /device/cookies. The same URI is used to sign the proof.
     */
    @JvmStatic
    fun getDeviceCookieUri(context: Context): Uri {
        val ns = Identifiers.getDashboardNamespace(context)
        val authority = String.format("consent.%s.example", ns)
        return Uri.Builder().scheme("https")
            .authority(authority).path("/device/cookies").build()
    }


    // Returns the auth headers if both the DPoP token and the access token
    // are stored, otherwise null
    @JvmStatic
    fun getAuthHeaders(context: Context): Map<String, String>? {
        val prefs = AgentAuthPrefs
        val dPoPToken = prefs.getDpopToken(context)

        val accessToken = prefs.getAccessToken(context)

        if (dPoPToken.isNullOrBlank() || accessToken.isNullOrBlank())
            return null

        return HashMap<String, String>().apply {
            put(DPOP_HEADER, dPoPToken)
            put(AUTHORIZATION_HEADER, accessToken)
            // Throws NullPointerException when AcookieProvider.getInstance returns null. Only the
            // cookie is sent here, not the domain cookie.
            val cookieHeaderValue = AcookieProvider.getInstance(context)!!.getPromotedCookieBlocking()?.a1Cookie
            put(COOKIE_HEADER, cookieHeaderValue.toString())
        }
    }

    /**
     * Checks if access token is expired.
     */
    @JvmStatic
    fun isDpopKeyExpired(context: Context): Boolean {
        val prefs = AgentAuthPrefs
        // Expiry is stored in seconds and converted to milliseconds. For example, 3600 gives
        // 3,600,000 ms, and the token counts as expired only once strictly more than that has
        // passed since the last refresh.
        val expiresInMillis = prefs.getAccessTokenExpiryTime(context) * 1000L
        val lastRefreshTime = prefs.getAccessTokenLastRefreshTime(context)
        val now = System.currentTimeMillis()
        return (now - lastRefreshTime) > expiresInMillis
    }

    /**
     * Determines if a refresh is required: no access token is stored or it has expired.
     */
    @JvmStatic
    fun needsDeviceCookieRefresh(context: Context): Boolean {
        val prefs = AgentAuthPrefs
        val hasAccessToken = !TextUtils.isEmpty(prefs.getAccessToken(context))
        // A missing access token forces a refresh no matter what the stored timestamps say.
        return !hasAccessToken || isDpopKeyExpired(context)
    }


    @JvmStatic
    fun isDpopSupported(context: Context): Boolean {
        // Both the global permission and the agent-auth configuration must be true.
        return PrivacyUtils.isAllowed && PrivacyConfig.isAgentAuthEnabled(context)
    }

}
