/*
 * Shared request keys and values. Identifiers.getBaseParams and
 * DeviceCookieHelper.fetchDeviceCookies both send the four source keys, with sdkName, sdkVersion,
 * the package name and the app version.
 */
package privacy

import java.util.Locale

internal interface RequestParams {
    companion object {
        // Key constants
        @JvmField val sourceKey = "src"
        @JvmField val sourceVersionKey = "srcv"
        @JvmField val appSourceKey = "appsrc"
        @JvmField val appSourceVersionKey = "appsrcv"
        @JvmField val deviceVerifierKey = "device_verifier"
        @JvmField val sdkName = "androidprivacysdk"
        @JvmField val sdkVersion = "4.4.2"
        @JvmField val deviceIdentifiersKey = "deviceIdentifiers"
        @JvmField val gucKey = "guc"
        @JvmField val a1CookieKey = "a1Cookie"
        @JvmField val a3CookieKey = "a3Cookie"
        @JvmField val deviceLocaleKey = "deviceLocale"
        @JvmField val signInUrlKey = "signInUrl"
        @JvmField val typeKey = "type"
        @JvmField val idKey = "id"
        @JvmField val namespaceKey = "namespace"

        /**
         * These are the fallbacks Identifiers.getLocaleString uses when a locale part is empty; if
         * both are empty it gives "en-US".
         */
        @JvmField val defaultCountry = Locale.US.country
        @JvmField val defaultLanguage = Locale.ENGLISH.language
    }
}
