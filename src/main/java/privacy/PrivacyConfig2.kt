package privacy

import android.content.Context

/**
 * Configuration for Privacy API requests.
 *
 *
 * A [PrivacyConfig2] instance is used by the factory methods of [ConsentLink]
 * to generate URIs into the Privacy Dashboard.
 */
class PrivacyConfig2 private constructor(builder: Builder) : LogKeys {
    /**
     * Application [Context].
     *
     * @return the context object
     */
    @JvmField
    val context: Context

    /**
     * Identifier of the integrating application: "tvApp" on television devices,
     * otherwise a generated token.
     *
     * @return the string
     */
    @JvmField
    val appId: String

    /**
     * Callback interface set through [Builder.setCallback].
     *
     * @return the callback interface object
     */
    @JvmField
    val callback: ResultCallback?

    /**
     * Gets the login_hint, sent as an optional query parameter.
     *
     * @return the login hint
     */
    @JvmField
    val loginHint: String?

    /**
     * Gets device verifier, derived from [appId].
     *
     * @return the device verifier string
     */
    @JvmField
    val deviceVerifier: String

    /**
     * Gets the country code of host device.
     *
     * @return the country code
     */
    @JvmField
    val countryCode: String

    /**
     * Gets the language of host device.
     *
     * @return the language
     */
    @JvmField
    val language: String

    /**
     * Gets the privacy account this config is for.
     */
    @JvmField
    val privacyAccount: PrivacyAccount?

    /**
     * Gets the brand to be included with the links.
     *
     * @return the brand, or null if absent.
     */
    @JvmField
    val brand: String?

    override val packageName: String

    /**
     * The order matters: appId is assigned before deviceVerifier, which is computed from it.
     */
    init {
        context = builder.context
        // Off television, every config gets a fresh token, so two configs built from the same
        // builder have different appId and deviceVerifier values.
        appId = if (PrivacyUtils.isTelevision(context)) "tvApp" else RandomStrings.generateToken()
        packageName = context.packageName
        callback = builder.callback
        loginHint = builder.loginHint
        // A television config always hashes the same "tvApp" string, so its verifier is the same
        // on every build.
        deviceVerifier = DigestUtil.sha256Base64(appId)
        // This value becomes the first label of the dashboard hosts, e.g. "us" gives
        // "us.mydashboard.portal.example".
        countryCode = Identifiers.getDashboardNamespace(context)
        language = Identifiers.getLocaleString()
        privacyAccount = builder.privacyAccount
        brand = builder.brand
    }

    /**
     * Builder used to construct instances of [PrivacyConfig2].
     */
    class Builder(val context: Context) {
        /**
         * The setters are the only writers; a builder reused after build() still holds earlier
         * values.
         */
        var callback: ResultCallback? = null
            private set
        var loginHint: String? = null
            private set
        var privacyAccount: PrivacyAccount? = null
            private set
        var brand: String? = null
            private set

        fun setBrand(brand: String): Builder {
            this.brand = brand
            return this
        }

        /**
         * Each call runs the init block again, so each result gets a new appId.
         */
        fun build(): PrivacyConfig2 {
            return PrivacyConfig2(this)
        }

        fun setCallback(callback: ResultCallback): Builder {
            this.callback = callback
            return this
        }

        /**
         * Unlike the other setters, null is accepted; null and empty both leave login_hint out of
         * links.
         */
        fun setLoginHint(loginHint: String?): Builder {
            this.loginHint = loginHint
            return this
        }

        fun setPrivacyAccount(privacyAccount: PrivacyAccount): Builder {
            this.privacyAccount = privacyAccount
            return this
        }
    }

    companion object {
        /**
         * Use this factory method to create an instance of [Builder].
         *
         * @param context the Context for the object being created
         * @return the builder object
         */
        fun createBuilder(context: Context): Builder {
            return Builder(context)
        }
    }
}
