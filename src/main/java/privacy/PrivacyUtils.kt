package privacy

import acookie.AcookieProvider
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object PrivacyUtils {
    @JvmStatic
    fun buildHeaders(
        request: PrivacyConfig2
    ): Map<String, String> {
        // Entries are written in a fixed order, and a later entry with the same key replaces an
        // earlier one.
        val headers: MutableMap<String, String> = HashMap()

        // Add device verification header
        headers[RequestParams.deviceVerifierKey] = request.appId

        // Add default identifiers and then get latest privacy identifiers over it
        headers.putAll(PrivacyManager.collectIdentifiers())

        //AAID
        headers.putAll(Identifiers.getAdIdentifiers(request.context))

        // add base params
        headers.putAll(Identifiers.getBaseParams(request.context))

        //Add source application package name
        headers[RequestParams.appSourceKey] = request.packageName

        // Throws NullPointerException if no cookie provider is available for this context.
        headers[RequestParams.a1CookieKey] = AcookieProvider.getInstance(request.context)!!.getCurrentCookie().a1Cookie.value

        return headers
    }

    @JvmStatic
    fun isDebuggable(context: Context): Boolean {
        // Infix and binds tighter than !=, so this is (flags and FLAG_DEBUGGABLE) != 0.
        return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    @JvmStatic
    fun logException(exception: Exception) {
        log("PrivacyUtils", exception)
    }

    @JvmStatic
    fun log(
        tag: String?,
        exception: Exception,
    ) {
        // intentionally does nothing
    }

    val isSpanish: Boolean
        get() {
            // An empty default locale language falls back to RequestParams.defaultLanguage before
            // the check against "es".
            var lang = Locale.getDefault().language
            if (lang.isNullOrEmpty()) {
                lang = RequestParams.defaultLanguage
            }

            return lang.equals(Locale("es").language)
        }

    @JvmStatic
    val isBlocked: Boolean
        get() {
            return false
        }

    @JvmStatic
    val isAllowed: Boolean
        get() {
            return true
        }

    /**
     * Compares keys and values, descending into nested objects and arrays. Equal lengths plus every key of A matching in B means both
     * hold the same key set.
     */
    @JvmStatic
    fun jsonEquals(
        obj1: JSONObject,
        obj2: JSONObject,
    ): Boolean {
        // Create a deep copy (Clone) of JSON objects obj1 and obj2
        val jsonObjectA = JSONObject(obj1.toString())
        val jsonObjectB = JSONObject(obj2.toString())

        if (jsonObjectA.length() != jsonObjectB.length()) {
            return false
        } else {
            for (keyStr in jsonObjectA.keys()) {
                val keyValueA = jsonObjectA[keyStr]
                // opt returns null for a key missing from B, so a missing key counts as unequal.
                if (keyValueA == null || !valuesEqual(keyValueA, jsonObjectB.opt(keyStr))) {
                    return false
                }
            }
        }
        return true
    }

    private fun valuesEqual(a: Any?, b: Any?): Boolean = when {
        a is JSONObject && b is JSONObject -> jsonEquals(a, b)
        a is JSONArray && b is JSONArray ->
            a.length() == b.length() && (0 until a.length()).all { valuesEqual(a.opt(it), b.opt(it)) }
        else -> a == b
    }

    @JvmStatic
    fun isTelevision(context: Context?): Boolean {
        // A null context, or a service that is not a UiModeManager, gives false.
        val uiModeManager = context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun hashInput(input: String) : String {
       return Fnv1aHash.hashString(input)
    }
}
