package privacy

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GoogleApiAvailability
import java.util.HashMap
import java.util.Locale

/**
 * The init block always throws, so every construction fails, including from tests. Use the
 * companion functions.
 */
class Identifiers @VisibleForTesting constructor() {
    companion object {

        /**
         * Retrieves the Android ID from the secure settings
         *
         * @return the Android ID or null if unavailable
         */
        @VisibleForTesting
        fun getAndroidId(ctx: Context): String? {
            // Settings.Secure.getString returns null when the setting is absent.
            return Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ANDROID_ID
            )
        }

        /**
         * Retrieve the amzfaid from the Settings Secure for devices created by Amazon
         *
         * @param applicationContext to retrieve the contentResolver
         */
        fun getAmazonAdvertisingId(applicationContext: Context): String? {
            // The manufacturer check ignores case. On other devices null is returned without
            // reading settings.
            if ("Amazon".equals(Build.MANUFACTURER, ignoreCase = true)) {
                // for Amazon devices we can get it from secure settings
                if (applicationContext.contentResolver != null) {
                    try {
                        return Settings.Secure.getString(
                            applicationContext.contentResolver, "advertising_id"
                        )
                    } catch (t: Throwable) {
                        // Any failure is logged and falls through to the null return.
                        PrivacyLogger
                            .newBuilder()
                            .withErrorMessage(t.toString())
                            .send(applicationContext, "privacy_amzfaid_error")
                    }
                }
            }
            return null
        }

        /**
         * Wraps [getAndroidId] in a try-catch statement
         *
         * @return the Android ID or null if an exception occurred or unavailable
         */
        fun getAndroidIdOrNull(ctx: Context): String? {
            var andId: String? = null
            // Any Throwable from the lookup is logged, and null is returned.
            try {
                andId = getAndroidId(ctx)
            } catch (t: Throwable) {
                PrivacyLogger
                    .newBuilder()
                    .withErrorMessage(t.toString())
                    .send(ctx, "privacy_andid_error")
            }
            return andId
        }

        @VisibleForTesting
        fun getAppVersionName(context: Context): String {
            // Returns "" when the lookup fails. A null versionName assigned to this non-null
            // String throws NullPointerException, which is caught, so "" is returned then too.
            var result = ""
            try {
                val pkg = context.packageName
                val pInfo = context.packageManager.getPackageInfo(pkg, 0)
                result = pInfo.versionName
            } catch (e: Exception) {
                // This logs without a Context, unlike the other error paths in this class.
                PrivacyLogger
                    .newBuilder()
                    .withErrorMessage(e.localizedMessage)
                    .sendSecondary("privacy_get_app_name_error")
            }
            return result
        }

        /**
         * These are the same four source fields that DeviceCookieHelper.fetchDeviceCookies puts in
         * its body.
         */
        fun getBaseParams(context : Context): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()

            params[RequestParams.sourceKey] = RequestParams.sdkName
            params[RequestParams.sourceVersionKey] = RequestParams.sdkVersion
            params[RequestParams.appSourceKey] = context.packageName
            params[RequestParams.appSourceVersionKey] = getAppVersionName(context)

            return params
        }
        /**
         * Gets advertising ids from various providers before initiating calls to identity
         *
         * @return HashMap of advertising ids
         */
        fun getAdIdentifiers(context : Context): Map<String, String> {
            // Each id is added only when its lookup returns non-null, so the map may be empty.
            // Keys are gpaid, andid and amzfaid.
            val adIdentifiers: MutableMap<String, String> = HashMap()
            val gpaid = getGpaid(context)
            if (gpaid != null) {
                adIdentifiers["gpaid"] = gpaid
            }
            val andid = getAndroidIdOrNull((context));
            if (andid != null) {
                adIdentifiers["andid"] = andid
            }
            val amzfaid = getAmazonAdvertisingId(context);
            if (amzfaid != null) {
                adIdentifiers["amzfaid"] = amzfaid
            }
            return adIdentifiers
        }


        /**
         * Retrieves a Google Play advertising id if Google Play services are available
         *
         * @return the advertising id or null if unavailable
         */
        fun getGpaid(context: Context): String? {
            try {
                val api = GoogleApiAvailability.getInstance()
                // The advertising id is requested only when Play services report SUCCESS. Any
                // other status returns null.
                if (api.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

                    // Ask google play services for the advertiser id
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // Only a non-empty value is returned. Otherwise control falls through to null.
                    if (adInfo != null && !TextUtils.isEmpty(adInfo.id)) {
                        return adInfo.id
                    }
                }
            } catch (e: GooglePlayServicesNotAvailableException) {
                DebugLog.error("Identifiers", "Error while getting gpaid", e)
                PrivacyLogger
                    .newBuilder()
                    .withErrorMessage(e.toString())
                    .withEcode(e.errorCode)
                    .send(context, "privacy_gpaid_error")
            } catch (e: GooglePlayServicesRepairableException) {
                DebugLog.error("Identifiers", "Error while getting gpaid", e)
                PrivacyLogger
                    .newBuilder()
                    .withErrorMessage(e.toString())
                    .withEcode(e.connectionStatusCode)
                    .send(context, "privacy_gpaid_error")
            } catch (e: Throwable) {
                DebugLog.error("Identifiers", "Error while getting gpaid", e)
                PrivacyLogger
                    .newBuilder()
                    .withErrorMessage(e.toString())
                    .send(context, "privacy_gpaid_error")
            }
            return null
        }


        /**
         * Returns the default locale as "language-country", falling back to
         * English and US when a part is empty.
         *
         * @return The locale as a [String]
         */
        fun getLocaleString(): String {

            val locale = Locale.getDefault() // get the locale from the device
            val language = locale.language
            // Each part falls back on its own. A locale of "fr" with an empty country gives
            // "fr-US", and an empty locale gives "en-US".
            val lang = if (TextUtils.isEmpty(language)) RequestParams.defaultLanguage else language
            val country = locale.country
            val countryStr = if (TextUtils.isEmpty(country)) RequestParams.defaultCountry else country

            return "$lang-$countryStr"
        }

        fun getDashboardNamespace(context: Context): String {
            // The namespace comes from a string resource and becomes the device cookie host in
            // DeviceCookieHelper.getDeviceCookieUri.
            return context.resources.getString(PrivacyStrings.privacy_dashboard_namespace)
        }
    }

    init {
        throw UnsupportedOperationException()
    }
}
