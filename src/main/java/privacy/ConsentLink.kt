package privacy

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Model class encapsulating the necessary information to launch a
 * Privacy interface.
 */
class ConsentLink {
    /**
     * Gets the [Uri] for this link.
     *
     * @return the URI
     */
    @JvmField
    var uri: Uri? = null

    /**
     * Gets the [Uri] for the optional chained link, taken from the links response.
     *
     * @return the URI
     */
    @JvmField
    var nextUri: Uri? = null

    /**
     * Gets the device_session_id value for this link, or null if none was supplied.
     *
     * @return the device_session_id value
     */
    @JvmField
    var deviceSessionId: String? = null

    /**
     * Gets the expiry time derived from the expires_in field.
     *
     * @return the expiry time
     */
    @JvmField
    var expiresAt: Date? = null

    /**
     * Gets the description for the [.uri] taken from the links response, if it is available.
     *
     * @return the description
     */
    @JvmField
    var sessionTag: String? = null

    /**
     * Constructor that produces empty, mutable instances.
     *
     * Developers should invoke one of [ConsentLinkFactory]'s factory methods instead.
     */
    constructor()

    /**
     * Constructor invoked by factory methods.
     *
     * Developers should invoke one of [ConsentLinkFactory]'s factory methods instead.
     *
     * @param uriBuilder the partially populated URI
     */
    constructor(uriBuilder: Uri.Builder) {
        // The Uri is fixed here; anything appended to uriBuilder after construction does not reach
        // uri, so callers finish the builder first.
        uri = uriBuilder.build()
    }

    /**
     * Factory of [ConsentLink] instances.
     */
    companion object ConsentLinkFactory {
        /**
         * Append common params to a uri.
         *
         *
         * @param builder       the [Uri.Builder] to which to append
         * @param deviceSession the device_session_id value
         * @param config        the [PrivacyConfig2] object
         * @return the [Uri.Builder] with appended query parameters
         */
        private fun appendCommonParams(builder: Uri.Builder, deviceSession: String?,
                                       config: PrivacyConfig2): Uri.Builder {
            // This mutates and returns the same builder, so callers can ignore the return value.
            // These parameters follow any path-specific ones already on it.
            builder
                    .appendQueryParameter("device_session_id", deviceSession)
                    .appendQueryParameter("device_verifier", config.deviceVerifier)
                    .appendQueryParameter("lang", config.language)

            // loginHint is optional
            val loginHint = config.loginHint
            // An empty hint is skipped as well as null, so the query never carries a blank
            // login_hint.
            if (!loginHint.isNullOrEmpty()) {
                builder.appendQueryParameter("login_hint", config.loginHint)
            }

            return builder
        }

        /**
         * Build the uri builder for the embedded CCPA compliance notice. Adds the locale query parameter.
         *
         *
         * @param config the [PrivacyConfig2] object
         * @return the [Uri.Builder] object
         */
        private fun buildCaNoticeUri(config: PrivacyConfig2): Uri.Builder {
            // This host goes through getHost, so the notice follows the stage environment.
            val builder = Uri.Builder()
                    .scheme("https")
                    .authority(getHost(config.context, config.countryCode))
                    .appendPath("ca-notice")
                    .appendQueryParameter("locale", config.language)

            // brand is optional; null and empty both omit it.
            if (!config.brand.isNullOrEmpty()) {
                builder.appendQueryParameter("brand", config.brand)
            }

            return builder
        }

        /**
         * Build the uri builder for the mail consents page in the Privacy Dashboard. Adds the cardtype and app name
         * query parameters.
         *
         *
         * @param config the [PrivacyConfig2] object
         * @return the [Uri.Builder] object
         */
        fun buildMailConsentsUri(config: PrivacyConfig2): Uri.Builder {
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
                    .appendPath("guc-redirect")
                    .appendQueryParameter("cardType", "group")
                    .appendQueryParameter("app", "mailConsents")
        }

        /**
         * Build the uri builder for the sell information page. Build guc-redirect with APP name and no card type
         *
         *
         * @param config the [PrivacyConfig2] object
         * @return the [Uri.Builder] object
         */
        private fun buildSellInfoUri(config: PrivacyConfig2): Uri.Builder {
            // Unlike the mail consents link, there is no cardType, only the app name.
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
                    .appendPath("guc-redirect")
                    .appendQueryParameter("app", "sellPersonalInformation")
        }

        /**
         * Build the uri builder for the manage selling your personal information page. Build
         * URL with manage-selling-my-info base path with given locale and brand
         *
         *
         * @param config the [PrivacyConfig2] object
         * @return the [Uri.Builder] object
         */
        private fun buildManageSellingUri(config: PrivacyConfig2): Uri.Builder {
            // This uses buildGuceHost rather than getHost, so this page never points at the stage
            // host.
            val builder = Uri.Builder()
                    .scheme("https")
                    .authority(buildGuceHost(config.countryCode))
                    .appendPath("manage-selling-my-info")
                    .appendQueryParameter("locale", config.language)

            if (!config.brand.isNullOrEmpty()) {
                builder.appendQueryParameter("brand", config.brand)
            }

            return builder
        }

        /**
         * Returns the consent host, the stage host when [ConsentManager] reports the stage environment.
         *
         * @param context a Context object
         * @param countryCode the value formatted into the host
         * @return the host
         */
        private fun getHost(context: Context, countryCode: String): String {
            // The environment is read from ConsentManager on every call instead of being cached in the
            // config.
            return if (ConsentManager.getInstanceChecked(context).isStageEnvironment()) {
                String.format("stage.guce.%s.example", countryCode)
            } else {
                String.format("guce.%s.example", countryCode)
            }
        }

        /**
         * Build the uri builder for the Dashboard Host URL. This method constructs a [Uri.Builder] instance
         * initialized with a specific scheme and authority formatted according to the country code provided in the
         * config object.
         *
         * @param config The [PrivacyConfig2] object containing the country code required for constructing the URL.
         * @return A [Uri.Builder] instance configured with the "https" scheme and an authority derived from the
         * country code in the config.
         */
        private fun buildDashboardHostUri(config: PrivacyConfig2): Uri.Builder {
            // No path or query is set; fromTcfLayer falls back to the bare dashboard root through
            // this builder.
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
        }

        /**
         * Reads the expires_in field (in seconds) from the object supplied and returns it as a [Date].
         *
         *
         * @param jsonObject a JSON object bearing an expires_in field
         * @return the expiry time.
         */
        private fun parseExpiry(jsonObject: JSONObject?): Date {
            // optLong yields 0 when expires_in is absent or not a number. A null jsonObject makes
            // the !! below throw NullPointerException.
            val relativeTTLTime = jsonObject?.optLong("expires_in")
            // Seconds are turned into milliseconds and added to the current time: an expires_in
            // of 3600 gives a time one hour from now.
            return Date(System.currentTimeMillis() + relativeTTLTime!! * 1000)
        }

        /**
         * This has the same host and path as the other guc-redirect builders; only the app value
         * differs.
         */
        fun buildGeneralAnalysisUri(config: PrivacyConfig2): Uri.Builder {
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
                    .appendPath("guc-redirect")
                    .appendQueryParameter("app", "generalAnalysisConsent")
        }

        /**
         * This is chosen in fromTcfLayer only for GDPR jurisdictions that do not use the guce
         * host.
         */
        private fun buildTcfLayerUri(config: PrivacyConfig2): Uri.Builder {
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
                    .appendPath("guc-redirect")
                    .appendQueryParameter("app", "tcfLayer2")
        }

        fun buildThirdPartyContentUri(config: PrivacyConfig2): Uri.Builder {
            return Uri.Builder()
                    .scheme("https")
                    .authority(String.format("%s.mydashboard.portal.example", config.countryCode))
                    .appendPath("guc-redirect")
                    .appendQueryParameter("app", "thirdPartyContentEmbed")
        }

        /**
         * The host is never the stage host, whatever ConsentManager reports.
         */
        @VisibleForTesting
        fun buildGuceHost(countryCode: String): String {
            return String.format("guce.%s.example", countryCode)
        }

        /**
         * Build the URI builder for the Guce Privacy Dashboard page. This method constructs a [Uri.Builder]
         * instance initialized with a specific path and query parameters formatted according to
         * the country code and locale provided in the config object.
         *
         * @param config The [PrivacyConfig2] object containing the country code and language locale
         * required for constructing the URL.
         * @return A [Uri.Builder] instance configured with the "https" scheme, the
         * "privacy-dashboard" path, and query parameters for locale and, if
         * available, brand.
         */
        fun buildPrivacyDashboardUri(config: PrivacyConfig2): Uri.Builder {
            // The host comes from buildGuceHost, so it is not stage-aware, unlike the CA notice
            // and state controls links.
            val builder = Uri.Builder()
                    .scheme("https")
                    .authority(buildGuceHost(config.countryCode))
                    .appendPath("privacy-dashboard")
                    .appendQueryParameter("locale", config.language)

            if (!config.brand.isNullOrEmpty()) {
                builder.appendQueryParameter("brand", config.brand)
            }

            return builder
        }

        /**
         * Builds a [Uri.Builder] object pointing to the state controls page, with locale and,
         * if available, brand query parameters.
         *
         * @param config PrivacyConfig2 containing the configuration settings
         * @return A configured Uri.Builder object pointing to the specified URL
         */
        private fun buildStateControlsUri(config: PrivacyConfig2): Uri.Builder {
            // This uses getHost, so the link follows the stage environment.
            val builder = Uri.Builder()
                    .scheme("https")
                    .authority(getHost(config.context, config.countryCode))
                    .appendPath("state-controls")
                    .appendQueryParameter("locale", config.language)

            if (!config.brand.isNullOrEmpty()) {
                builder.appendQueryParameter("brand", config.brand)
            }

            return builder
        }

        /**
         * Build a [ConsentLink] whose [.uri] points to the embedded CCPA compliance notice.
         *
         * @param jsonObject the response object bearing device_session_id and expires_in
         * @param config     the [PrivacyConfig2] object
         * @return the link
         */
        @Throws(JSONException::class)
        fun fromCaNotice(jsonObject: JSONObject?, config: PrivacyConfig2): ConsentLink {
            // Path-specific params (locale, brand) are added first and the common ones after, so
            // they keep this order in the query.
            val caBuilderUri = buildCaNoticeUri(config)
            // getString throws JSONException when device_session_id is missing. A null jsonObject
            // gives null here, but parseExpiry below then throws.
            val deviceSession = jsonObject?.getString("device_session_id")
            // This must run before the ConsentLink is constructed, because the Uri is built in the
            // constructor.
            appendCommonParams(caBuilderUri, deviceSession, config)
            val link = ConsentLink(caBuilderUri)
            link.deviceSessionId = deviceSession
            link.expiresAt = parseExpiry(jsonObject)
            return link
        }

        /**
         * Build a [ConsentLink] whose [.uri] points to the sell your personal
         * information or /manage-selling-my-info page.
         *
         * @param jsonObject the response object bearing device_session_id and expires_in
         * @param links      optional response containing links to manage
         * @param config     the [PrivacyConfig2] object
         * @return the link
         */
        @Throws(JSONException::class)
        fun fromSellInfo(jsonObject: JSONObject?, links: PrivacyLinksResponse?, config: PrivacyConfig2): ConsentLink {
            // The manage-selling page needs both the feature check and the guce host; failing
            // either gives the guc-redirect page.
            val consentApi = ConsentManager.getInstanceChecked(config.context)
            val deviceSession = jsonObject?.getString("device_session_id")

            // Build URI based on privacy account and capabilities
            val builder = if (consentApi.isCcpaAccount(config.privacyAccount) &&
                    DeviceIdentifiers.usesGuceHost(config.context, config.privacyAccount)) {
                buildManageSellingUri(config)
            } else {
                buildSellInfoUri(config)
            }

            // Append common query parameters to the URI
            appendCommonParams(builder, deviceSession, config)

            // Construct ConsentLink with primary and optional secondary links
            val link = ConsentLink(builder)
            // The session id, expiry and tag are set only when links is present. Without links the
            // result carries just uri, and a null jsonObject does not throw.
            links?.let {
                link.nextUri = Uri.parse(it.manageSellLink)
                link.deviceSessionId = deviceSession
                link.expiresAt = parseExpiry(jsonObject)
                link.sessionTag = it.manageSellDescription
            }

            return link
        }

        /**
         * This sets neither deviceSessionId nor expiresAt, so a null jsonObject is tolerated and
         * gives only a URI.
         */
        @Throws(JSONException::class)
        fun fromGeneralAnalysis(jsonObject: JSONObject?, config: PrivacyConfig2): ConsentLink {
            val deviceSession = jsonObject?.getString("device_session_id")
            val builder = appendCommonParams(
                    buildGeneralAnalysisUri(config),
                    deviceSession,
                    config)
            return ConsentLink(builder)
        }

        @Throws(JSONException::class)
        fun fromMailConsents(jsonObject: JSONObject?, config: PrivacyConfig2): ConsentLink {
            val deviceSession = jsonObject?.getString("device_session_id")
            val builder = appendCommonParams(buildMailConsentsUri(config), deviceSession, config)
            return ConsentLink(builder)
        }

        /**
         * Host checks are ordered: the guce host wins over GDPR jurisdiction, and the plain
         * dashboard root is the last resort.
         */
        @Throws(JSONException::class)
        fun fromTcfLayer(jsonObject: JSONObject?, links: PrivacyLinksResponse?, config: PrivacyConfig2): ConsentLink {
            val deviceSession = jsonObject?.getString("device_session_id")

            // Build URI based on privacy account and capabilities
            val builder =
                    if (DeviceIdentifiers.usesGuceHost(config.context, config.privacyAccount)) {
                        buildPrivacyDashboardUri(config)
                    } else if (PrivacyPrefs.isGdprJurisdiction(config.context, config.privacyAccount)) {
                        buildTcfLayerUri(config)
                    } else {
                        buildDashboardHostUri(config)
                    }

            // Append common query parameters to the URI
            appendCommonParams(builder, deviceSession, config)

            // Construct ConsentLink with primary and optional secondary links
            val link = ConsentLink(builder)
            // As in fromSellInfo, the expiry is parsed only here, so without links a null
            // jsonObject does not throw.
            links?.let {
                link.nextUri = Uri.parse(it.privacyDashboardLink)
                link.deviceSessionId = deviceSession
                link.expiresAt = parseExpiry(jsonObject)
                link.sessionTag = it.privacyDashboardDescription
            }

            return link
        }

        @Throws(JSONException::class)
        fun fromThirdPartyContent(jsonObject: JSONObject?, config: PrivacyConfig2): ConsentLink {
            val deviceSession = jsonObject?.getString("device_session_id")
            val builder = appendCommonParams(buildThirdPartyContentUri(config), deviceSession, config)
            return ConsentLink(builder)
        }

        @Throws(JSONException::class)
        fun fromStateControls(jsonObject: JSONObject?, config: PrivacyConfig2, state: String?): ConsentLink {
            val builder = buildStateControlsUri(config)
            // This is appended before the common params, so "state" comes ahead of
            // device_session_id in the query.
            builder.appendQueryParameter("state", state)
            val deviceSession = jsonObject?.getString("device_session_id")
            appendCommonParams(builder, deviceSession, config)
            val link = ConsentLink(builder)
            link.deviceSessionId = deviceSession
            link.expiresAt = parseExpiry(jsonObject)
            return link
        }

        //
        // Factory methods for non-async links
        //
        /**
         * Returns a hard-wired [ConsentLink] linking to the mhmd information page,
         * in Spanish when [PrivacyUtils.isSpanish] is true.
         *
         * @return the link details
         */
        fun createMhmdLink(): ConsentLink {
            // Hard-wired links take no config: no common params, session id or expiry.
            val mhmdUri = if (PrivacyUtils.isSpanish) {
                Uri.parse("https://legal.provider.example/us/es/privacy/states/washington/mhmd/index.html")
            } else {
                Uri.parse("https://legal.provider.example/us/en/privacy/states/washington/mhmd/index.html")
            }
            return ConsentLink(mhmdUri.buildUpon())
        }

        /**
         * Returns a hard-wired [ConsentLink] linking to the carrier's support article,
         * in Spanish when [PrivacyUtils.isSpanish] is true.
         *
         * @return the link details
         */
        fun createCarrierSupportLink(): ConsentLink {
            // Only the language segment of the path changes between the two variants.
            val faqUri = if (PrivacyUtils.isSpanish) {
                Uri.parse("https://www.carrier.example/es-us/support/article/wireless/000094853")
            } else {
                Uri.parse("https://www.carrier.example/support/article/wireless/000094853")
            }

            return ConsentLink(faqUri.buildUpon())
        }

        /**
         * Returns a hard-wired [ConsentLink] linking to the carrier's privacy rights page,
         * in Spanish when [PrivacyUtils.isSpanish] is true.
         *
         * @return the link details
         */
        fun createCarrierPrivacyRightsLink(): ConsentLink {
            // The two variants are on different hosts and paths, not just different language
            // segments.
            val privacyUri = if (PrivacyUtils.isSpanish) {
                Uri.parse("https://www.carrier.example/es-us/privacy/rights_choices.html")
            } else {
                Uri.parse("https://about.carrier.example/privacy/StateLawApproach/california.html")
            }
            return ConsentLink(privacyUri.buildUpon())
        }
    }
}
