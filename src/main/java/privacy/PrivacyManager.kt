/*
 * Builds consent, dashboard and privacy-choice links for an account. Each request goes onto the
 * privacy thread pool, and the result comes back through the request's callback. Public companion
 * dispatchers create a singleton on first use and call its enqueue methods. Each enqueue method
 * runs a static worker with that instance, which lets the worker reach the private helpers.
 * Workers refresh consent when it is missing or required, then either check a consent gate or post
 * identifiers to the login device-session endpoint, and turn the outcome into a ConsentLink. Every
 * worker catches Exception and hands it to onFailure when a callback is set.
 */
package privacy

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import acookie.AcookieProvider
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provides APIs to generate consent and dashboard links.
 */
class PrivacyManager {

    /**
     * The init block replaces this LinkedHashSet with a CopyOnWriteArraySet. collectIdentifiers
     * can then iterate the set while addClientTask adds to it from a pool thread, with no
     * ConcurrentModificationException, and iteration keeps insertion order.
     */
    private var privacyClients: MutableSet<IdentifiersProvider>? = LinkedHashSet()

    init {
        privacyClients = CopyOnWriteArraySet()
    }

    /**
     * Obtains a link to an EECC Consent Page.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    fun enqueueEeccConsent(request: PrivacyConfig2) {
        // Each enqueue method only schedules work and returns at once. The worker receives this
        // instance so it can call the private buildRequestParams, fetchSession and
        // parseLegalLinks. Results arrive later through request.callback on a pool thread.
        PrivacyThreadPool.execute2 { runEeccConsentFetch(request, this)}
    }

    /**
     * Obtains a link to a Mail Intelligent and Shopping Intelligent Consent Page.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    fun enqueueMailConsents(request: PrivacyConfig2) {
        // Same scheduling as enqueueEeccConsent. Only the worker differs, here in which
        // ConsentLink factory builds the result.
        PrivacyThreadPool.execute2 { runMailConsentsFetch(request, this) }
    }

    /**
     * Obtains a link to a PCE Consent Page.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    fun enqueuePceConsent(request: PrivacyConfig2) {
        // Same scheduling pattern; the worker's success event carries the partner consent URI.
        PrivacyThreadPool.execute2 { runPceConsentFetch(request, this) }
    }

    /**
     * Obtains a link to the Dashboard page.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    fun enqueueDashboard(request: PrivacyConfig2) {
        // The dashboard worker is the only one that goes through parseLegalLinks.
        PrivacyThreadPool.execute2 { runDashboardPrepare(request, this) }
    }

    /**
     * Obtains a link to the WA consumer health privacy policy.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    private fun enqueueWaPolicyLink(request: PrivacyConfig2) {
        // Private and called only by dispatchWaPolicyLink. The worker needs no instance because it
        // makes no network call.
        PrivacyThreadPool.execute2 { runWaPolicyLink(request) }
    }

    /**
     * Obtains a link to the partner privacy choices.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    private fun enqueuePartnerChoicesLink(request: PrivacyConfig2) {
        // Private, like enqueueWaPolicyLink; the worker returns a fixed carrier link after a
        // consent check.
        PrivacyThreadPool.execute2 { runPartnerChoicesLink(request) }
    }

    /**
     * Obtains a link to the Your Privacy Choices page.
     *
     * @param request The request containing the context, privacy account and result callback.
     */
    fun enqueuePrivacyChoices(request: PrivacyConfig2) {
        // The worker checks opt-out state before it builds params, so a failed check costs no
        // network request.
        PrivacyThreadPool.execute2 { runPrivacyChoicesLink(request, this) }
    }

    /**
     * On a duplicate key the later write wins. A client identifier can overwrite the device
     * verifier set first. Ad identifiers override client ones, base params override both, and the
     * app source set after them overrides all. For example, a client supplying k=1 and base params
     * supplying k=2 leave k=2.
     */
    @VisibleForTesting
    fun buildRequestParams(request: PrivacyConfig2) : Map<String, String> {
        val params = HashMap<String, String>()
        params[RequestParams.deviceVerifierKey] = request.appId
        params.putAll(collectIdentifiers())
        params.putAll(Identifiers.getAdIdentifiers(request.context))
        params.putAll(Identifiers.getBaseParams(request.context))
        params[RequestParams.appSourceKey] = request.packageName
        // bcookie is removed after every merge, so no identifier source can pass it into the
        // request.
        params.remove("bcookie")
        val provider = AcookieProvider.getInstance(request.context)
        // An empty string is sent when there is no provider, no current cookie or no a1 value, so
        // the key is always present in the map.
        params[RequestParams.a1CookieKey] = provider?.getCurrentCookie()?.a1Cookie?.value ?: ""
        return params
    }

    @WorkerThread
    @Throws(Exception::class)
    private fun fetchSession(context: Context, privacyAccount: PrivacyAccount?, params: Map<String, String>): JSONObject {

        // On devices without DPoP support, null headers go to the post and no agent authentication
        // is attempted.
        var headers: Map<String, String>? = null
        if (DeviceCookieHelper.isDpopSupported(context)) {
            val consentManager = ConsentManager.getInstanceChecked(context)
            // Agent authentication is attempted only when the device cookie needs a refresh, and
            // it completes before getAuthHeaders is called.
            if (DeviceCookieHelper.needsDeviceCookieRefresh(context)) {
                consentManager.authenticateAgent(privacyAccount)
            }
            headers = DeviceCookieHelper.getAuthHeaders(context)
        }
        // The params map becomes the JSON body of a post to the device-session endpoint. Network
        // and parse exceptions propagate to the calling worker's catch, which reports onFailure.
        val response = PrivacyNetworkClient.post(loginApi("oauth2/device_session").toString(), headers, JSONObject(params))
        return response
    }

    /**
     * Registers a new app and device identifier client.
     *
     * @param privacyClient - The [IdentifiersProvider].
     */
    @WorkerThread
    fun registerClientSetup(privacyClient: IdentifiersProvider) {
        // The client is added on the privacy pool, not inline. It joins privacyClients only when
        // that task runs, and buildRequestParams calls made before then do not see its
        // identifiers.
        PrivacyThreadPool.execute2 { addClientTask(privacyClient)}
    }

    @WorkerThread
    @Throws(JSONException::class, IOException::class, PrivacyNetworkClient.NetworkException::class)
    private fun parseLegalLinks(response: JSONObject, request: PrivacyConfig2): ConsentLink {
        // Consent is refreshed when no record is stored for the account or the stored record says
        // consent is required. The refresh runs before the link is built. The workers below repeat
        // this same condition.
        if (!PrivacyPrefs.hasConsentRecord(request.context, request.privacyAccount) || PrivacyPrefs.isConsentRequired(
                request.context,
                request.privacyAccount
            )
        ) {
            val consentManager = ConsentManager.getInstanceChecked(request.context)
            consentManager.refreshConsent(request.privacyAccount)
        }

        // Legal links are fetched only on television. Elsewhere ConsentLink.fromTcfLayer receives
        // null.
        var legalLinksResponse: PrivacyLinksResponse? = null
        if (PrivacyUtils.isTelevision(request.context)) {
            legalLinksResponse = fetchLegalLinks(request.context, request.privacyAccount)
        }

        // The only caller is runDashboardPrepare, which passes the device-session JSON in as
        // response.
        return ConsentLink.fromTcfLayer(response, legalLinksResponse, request)
    }

    /**
     * Private and called only by dispatchPartnerCaNotice.
     */
    private fun postPartnerCaNotice(request: PrivacyConfig2) {
        PrivacyThreadPool.execute2 { runPartnerCaNotice(request) }
    }

    /**
     * Public counterpart of dispatchCaNotice for callers holding an instance; the worker still
     * reads identifiers from the singleton.
     */
    fun enqueueCaNotice(request: PrivacyConfig2) {
        PrivacyThreadPool.execute2 { runCaPrivacyNotice(request, this) }
    }

    /**
     * The worker posts the session before it refreshes consent, unlike the CA notice and
     * privacy-choices workers.
     */
    fun enqueueDoNotSell(request: PrivacyConfig2) {
        PrivacyThreadPool.execute2 { runDoNotSellLink(request, this) }
    }

    companion object {

        /**
         * Double-checked locking: the volatile _instance is read once without the lock and again
         * inside synchronized on the companion. Concurrent first calls therefore create only one
         * PrivacyManager. The local copy avoids re-reading the volatile field after the checks.
         */
        @VisibleForTesting
        private fun instanceLookup(): PrivacyManager {
            var existingInstance = _instance
            if (existingInstance == null) {
                synchronized(this) {
                    existingInstance = _instance
                    if (existingInstance == null) {
                        existingInstance = PrivacyManager()
                        _instance = existingInstance
                    }
                }
            }
            // existingInstance is non-null on every path here, because it was either read non-null
            // or assigned inside the lock.
            return existingInstance!!
        }

        /**
         * Fetches legal links from a remote service.
         * It's not intended to call this method on the main thread.
         *
         * @param context The context.
         * @param privacyAccount The account to load legal links for.
         * @return A [PrivacyLinksResponse] containing legal links.
         */
        @Throws(JSONException::class, IOException::class, PrivacyNetworkClient.NetworkException::class)
        fun fetchLegalLinks(context: Context, privacyAccount: PrivacyAccount?): PrivacyLinksResponse? {
            PrivacyLogger.newBuilder().send(context, "privacy_fetch_legal_links")
            val uri = loginApi("api/v1/legal/links")
                .appendQueryParameter("locale", Identifiers.getLocaleString()).build()
            val response = PrivacyNetworkClient.getOrCreateInstance().getJson(uri.toString(), privacyAccount?.bearerHeaders)
            val linksResponse = PrivacyLinksResponse.parseLinks(response)
            PrivacyLogger.newBuilder().send(context, "privacy_fetch_legal_links_success")
            return linksResponse
        }

        /**
         * The login API's address of [path]. The bus.server system property (local stand-in
         * servers), when set, replaces its scheme and host, as for the sign-in SDK's hosts.
         */
        private fun loginApi(path: String): Uri.Builder {
            val server = System.getProperty("bus.server")?.let { Uri.parse(it) }
            return Uri.Builder().scheme(server?.scheme ?: "https")
                .encodedAuthority(server?.encodedAuthority ?: "api.login.example").appendEncodedPath(path)
        }

        /**
         * The library-group entry points reach the private enqueue methods through the singleton.
         * RestrictTo makes lint flag calls from outside the library group.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun dispatchWaPolicyLink(request: PrivacyConfig2) {
            instanceLookup().enqueueWaPolicyLink(request)
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun dispatchPartnerChoicesLink(request: PrivacyConfig2) {
            instanceLookup().enqueuePartnerChoicesLink(request)
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun dispatchPartnerCaNotice(request: PrivacyConfig2) {
            instanceLookup().postPartnerCaNotice(request)
        }

        /**
         * The remaining dispatchers each create the singleton on first use and return at once.
         * Their callbacks run later on a pool thread.
         */
        fun dispatchPrivacyChoices(request: PrivacyConfig2) {
            instanceLookup().enqueuePrivacyChoices(request)
        }

        fun dispatchCaNotice(request: PrivacyConfig2) {
            instanceLookup().enqueueCaNotice(request)
        }

        /**
         * Reads the current consent state without refreshing it, keyed by the account guid, or by
         * null when there is no account. Returns false on television even in CCPA jurisdiction.
         */
        fun shouldShowCaNotice(context: Context, privacyAccount: PrivacyAccount?): Boolean {
            val consentManager = ConsentManager.getInstanceChecked(context)
            return consentManager
                .getConsentState(privacyAccount?.guid).isCcpaJurisdiction && !PrivacyUtils.isTelevision(context)
        }

        fun dispatchEeccConsent(request: PrivacyConfig2) {
            instanceLookup().enqueueEeccConsent(request)
        }

        fun dispatchMailConsents(request: PrivacyConfig2) {
            instanceLookup().enqueueMailConsents(request)
        }

        fun dispatchPceConsent(request: PrivacyConfig2) {
            instanceLookup().enqueuePceConsent(request)
        }

        /**
         * Dispatches request for a dashboard link. The response is sent to the request's callback from the
         * privacy thread pool.
         *
         * @param request The request containing the context, privacy account and result callback.
         */
        fun dispatchDashboard(request: PrivacyConfig2) {
            instanceLookup().enqueueDashboard(request)
        }

        /**
         * Dispatches request for a do not sell link. The response is sent to the request's callback from the
         * privacy thread pool.
         *
         * @param request The request containing the context, privacy account and result callback.
         */
        fun dispatchDoNotSell(request: PrivacyConfig2) {
            instanceLookup().enqueueDoNotSell(request)
        }

        /**
         * Registers a new app and device identifier client.
         *
         * @param privacyClient - The [IdentifiersProvider].
         */
        @JvmStatic
        fun registerClient(privacyClient: IdentifiersProvider) {
            instanceLookup().registerClientSetup(privacyClient)
        }

        /**
         * Returns the text to use for the "Your Privacy Controls" link: the stored privacy dashboard link text
         * if there is one, else the default string resource.
         */
        fun yourPrivacyControlsText(context: Context): String {
            // An empty or null stored text falls back to the default string;
            // PrivacyConfig.applyConfig is what writes the stored text.
            val linkText = PrivacyConfig.privacyDashboardLinkText(context)
            return if (TextUtils.isEmpty(linkText)) {
                context.getString(R.string.your_privacy_controls)
            } else linkText
        }

        /**
         * In GDPR jurisdiction the fixed cookie-settings string wins over any stored dashboard
         * text; elsewhere the result is yourPrivacyControlsText.
         */
        fun cookieSettingsText(context: Context, privacyAccount: PrivacyAccount?): String {
            if (PrivacyPrefs.isGdprJurisdiction(context, privacyAccount)) {
                return context.getString(R.string.privacy_cookie_settings)
            }
            return yourPrivacyControlsText(context)
        }

        fun yourPrivacyChoicesText(context: Context): String {
            return context.getString(R.string.your_privacy_choices)
        }

        fun caPrivacyNoticeText(context: Context): String {
            return context.getString(R.string.ca_privacy_notice)
        }

        @Volatile
        private var _instance: PrivacyManager? = null

        /**
         * Adds to the singleton's set, whichever PrivacyManager scheduled the task.
         * collectIdentifiers also reads the singleton, so it sees every registered client. Adding
         * a client equal to one already present does nothing.
         */
        private fun addClientTask(client: IdentifiersProvider) {
            instanceLookup().privacyClients?.add(client)
        }

        /**
         * The account is set before hasConsent so the availability check sees it. Every
         * catch branch does the same thing: it logs failure and calls onFailure if a callback is
         * set.
         */
        private fun runCaPrivacyNotice(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_prepare_ca_privacy_notice_link")
                val consentManager = ConsentManager.getInstanceChecked(config.context)
                // The refresh runs before hasConsent so that the gate reads the refreshed state.
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    consentManager.refreshConsent(config.privacyAccount)
                }
                // The IllegalStateException thrown here lands in the first catch below, so missing
                // consent is reported through onFailure the same way a network error is.
                if (!consentManager.hasConsent(config.privacyAccount)) {
                    throw IllegalStateException("Should not show CA privacy notice link")
                }
                // The session body comes from PrivacyUtils.buildHeaders rather than
                // buildRequestParams, so the identifier merging of buildRequestParams does not
                // apply to this request.
                val params = PrivacyUtils.buildHeaders(config)
                val json = manager.fetchSession(config.context, config.privacyAccount, params)
                val consentLink = ConsentLink.fromCaNotice(json, config)
                // The success event is logged only when the link has a URI, but onSuccess runs
                // either way.
                if (consentLink.uri != null) {
                    PrivacyLogger.newBuilder().withPrivacyNoticeUri(consentLink.uri!!).send(config.context, "privacy_prepare_ca_privacy_notice_link_success")
                }
               // An exception thrown by onSuccess is caught below, so onFailure can follow a
               // delivered success.
               if (config.callback != null) {
                   config.callback!!.onSuccess(consentLink)
               }
            } catch (e: IllegalStateException) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_ca_privacy_notice_link_failure")
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            } catch (e: JSONException) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_ca_privacy_notice_link_failure")
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            } catch (e: IOException) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_ca_privacy_notice_link_failure")
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            } catch (e: PrivacyNetworkClient.NetworkException) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_ca_privacy_notice_link_failure")
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            } catch (e: Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_ca_privacy_notice_link_failure")
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            }
        }

        /**
         * Checks consent for the request's brand and, when it is present, returns a fixed carrier
         * privacy-rights link. There is no network call and no logging. Every failure, including
         * one from getInstanceChecked, goes only to onFailure.
         */
        private fun runPartnerCaNotice(config: PrivacyConfig2) {
            var consentManager: ConsentManager
            try {
                consentManager = ConsentManager.getInstanceChecked(config.context)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    consentManager.refreshConsent(config.privacyAccount)
                }
                if (!consentManager.hasConsentFor(config.privacyAccount, config.brand)) {
                    throw java.lang.IllegalStateException("Should not show ExampleTel CA privacy notice link")
                }
                // The link comes from a factory that takes no request data, so every account that
                // passes the gate gets the same link.
                val consentLink = ConsentLink.createCarrierPrivacyRightsLink()
                config.callback?.onSuccess(consentLink)
            } catch (e: Exception) {
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            }
        }

        /**
         * Same brand-consent gate as runPartnerCaNotice, but the answer is the carrier support
         * link.
         */
        private fun runPartnerChoicesLink(config: PrivacyConfig2) {
            var consentManager: ConsentManager
            try {
                consentManager = ConsentManager.getInstanceChecked(config.context)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    consentManager.refreshConsent(config.privacyAccount)
                }

                if (!consentManager.hasConsentFor(config.privacyAccount, config.brand)) {
                    throw java.lang.IllegalStateException("Should not show your ExampleTel privacy choices link")
                } else {
                    val consentLink = ConsentLink.createCarrierSupportLink()
                    config.callback?.onSuccess(consentLink)
                }
            } catch (e: Exception) {
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            }
        }

        /**
         * The link is offered only when isGdprConsentNeeded is true after the refresh. It is the
         * fixed createMhmdLink result, and nothing is fetched.
         */
        private fun runWaPolicyLink(config: PrivacyConfig2) {
            var consentManager: ConsentManager
            try {
                consentManager = ConsentManager.getInstanceChecked(config.context)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )) {
                    consentManager.refreshConsent(config.privacyAccount)
                }
                if (!consentManager.isGdprConsentNeeded(config.privacyAccount)) {
                    throw java.lang.IllegalStateException("Should not show WA consumer health privacy policy link")
                } else {
                    val consentLink = ConsentLink.createMhmdLink()
                    config.callback?.onSuccess(consentLink)
                }
            } catch (e: Exception) {
                if (config.callback != null) {
                    config.callback!!.onFailure(e)
                }
            }
        }

        private fun runDoNotSellLink(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_prepare_do_not_sell_link")
                val params = manager.buildRequestParams(config)
                val json = manager.fetchSession(config.context, config.privacyAccount, params)
                // The params and the session request are built before this refresh runs, so only
                // the legal links and the link factory come after it.
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    val consentManager = ConsentManager.getInstanceChecked(config.context)
                    consentManager.refreshConsent(config.privacyAccount)
                }
                var legalLinksResponse: PrivacyLinksResponse? = null
                // On television the legal links are fetched as in parseLegalLinks and passed to
                // fromSellInfo; elsewhere fromSellInfo receives null.
                if (PrivacyUtils.isTelevision(config.context)) {
                    legalLinksResponse = fetchLegalLinks(config.context, config.privacyAccount)
                }
                val consentLink = ConsentLink.fromSellInfo(json, legalLinksResponse, config)
                if (consentLink.uri != null) {
                    PrivacyLogger.newBuilder().withDoNotSellUri(consentLink.uri!!).send(config.context, "privacy_prepare_do_not_sell_link_success")
                }
                config.callback?.onSuccess(consentLink)
            } catch (e: java.lang.Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_do_not_sell_link_failure")
                config.callback?.onFailure(e)
            }
        }

        /**
         * The EECC, mail and PCE fetches share this order: log the start, build params, post,
         * refresh consent if needed, build the link, log success, call back. They differ in the
         * ConsentLink factory, in the event names, and in PCE logging success only when the link
         * has a URI.
         */
        private fun runEeccConsentFetch(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_fetch_eecc_consent_page_initiated")
                val params = manager.buildRequestParams(config)
                val response = manager.fetchSession(config.context, config.privacyAccount, params)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    val consentManager = ConsentManager.getInstanceChecked(config.context)
                    consentManager.refreshConsent(config.privacyAccount)
                }
                val consentLink = ConsentLink.fromGeneralAnalysis(response, config)
                // Success is logged whenever a link is built, whether or not it has a URI.
                PrivacyLogger.newBuilder().send(config.context, "privacy_fetch_eecc_consent_page_success")
                config.callback?.onSuccess(consentLink)
            } catch (e: java.lang.Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_fetch_eecc_consent_page_failure")
                config.callback?.onFailure(e)
            }
        }

        private fun runMailConsentsFetch(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_fetch_mail_consents_page_initiated")
                val params = manager.buildRequestParams(config)
                val response = manager.fetchSession(config.context, config.privacyAccount, params)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    val consentManager = ConsentManager.getInstanceChecked(config.context)
                    consentManager.refreshConsent(config.privacyAccount)
                }
                // The mail page link is built from the same session response shape as EECC; only
                // the factory differs.
                val consentLink = ConsentLink.fromMailConsents(response, config)
                PrivacyLogger.newBuilder().send(config.context, "privacy_fetch_mail_consents_page_success")
                config.callback?.onSuccess(consentLink)
            } catch (e: java.lang.Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_fetch_mail_consents_page_failure")
                config.callback?.onFailure(e)
            }
        }

        private fun runPceConsentFetch(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_fetch_pce_consent_page_initiated")
                val params = manager.buildRequestParams(config)
                val response = manager.fetchSession(config.context, config.privacyAccount, params)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    val consentManager = ConsentManager.getInstanceChecked(config.context)
                    consentManager.refreshConsent(config.privacyAccount)
                }
                // The third-party content factory receives the session JSON and the request.
                val consentLink = ConsentLink.fromThirdPartyContent(response, config)
                if (consentLink.uri != null) {
                    PrivacyLogger.newBuilder().withPartnerConsentUri(consentLink.uri!!).send(config.context, "privacy_fetch_pce_consent_page_success")
                }
                config.callback?.onSuccess(consentLink)
            } catch (e: java.lang.Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_fetch_pce_consent_page_failure")
                config.callback?.onFailure(e)
            }
        }

        /**
         * The refresh and the opt-out gate come before any network call. When isOptOutState is
         * false, the worker throws, the catch logs the failure, and onFailure runs without params
         * being built or a post being made.
         */
        private fun runPrivacyChoicesLink(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_prepare_your_privacy_choices_link")
                val consentManager = ConsentManager.getInstanceChecked(config.context)
                if (!PrivacyPrefs.hasConsentRecord(config.context, config.privacyAccount) || PrivacyPrefs.isConsentRequired(
                        config.context,
                        config.privacyAccount
                    )
                ) {
                    consentManager.refreshConsent(config.privacyAccount)
                }
                val consentState =
                    consentManager.getConsentState(PrivacyPrefs.getGuidOrDevice(config.privacyAccount))
                val authStateOn = consentState.isCcpaJurisdiction
                val privacyState = consentState.state
                if (!consentManager.isOptOutState(authStateOn, privacyState)) {
                    throw java.lang.IllegalStateException("Should not show your privacy choices link")
                }
                val params = manager.buildRequestParams(config)
                val json = manager.fetchSession(config.context, config.privacyAccount, params)
                // The same privacyState value that passed the gate is handed to fromStateControls.
                val consentLink = ConsentLink.fromStateControls(json, config, privacyState)
                if (consentLink.uri != null) {
                    PrivacyLogger.newBuilder().withYourPrivacyChoicesUri(consentLink.uri!!)
                        .send(config.context, "privacy_prepare_your_privacy_choices_link_success")
                }
                config.callback?.onSuccess(consentLink)
            } catch (e: Exception) {
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_prepare_your_privacy_choices_link_failure")
                config.callback?.onFailure(e)
            }
        }

        private fun runDashboardPrepare(config: PrivacyConfig2, manager: PrivacyManager) {
            try {
                PrivacyLogger.newBuilder().send(config.context, "privacy_prepare_dashboard")
                val params = manager.buildRequestParams(config)
                val json = manager.fetchSession(config.context, config.privacyAccount, params)
                // parseLegalLinks performs the consent refresh and the television-only legal links
                // fetch after the session post, both on this pool thread.
                val consentLink = manager.parseLegalLinks(json, config)
                if (consentLink.uri != null) {
                    PrivacyLogger.newBuilder().withDashboardUri(consentLink.uri!!).send(config.context, "privacy_dashboard_success")
                }
                config.callback?.onSuccess(consentLink)
            } catch (e: java.lang.Exception) {
                // The failure event is shared by params, session, refresh and legal links errors,
                // so the message alone tells them apart.
                PrivacyLogger.newBuilder().withErrorMessage(e.message).send(config.context, "privacy_dashboard_failure")
                config.callback?.onFailure(e)
            }
        }

        /**
         * Merges each registered client's identifiers in registration order, and a later client
         * overwrites an earlier client's key. For example, A with k=1 registered before B with k=2
         * gives k=2. Clients returning null identifiers are skipped, and a null set yields an
         * empty map. Iteration works on a snapshot, so concurrent registrations do not disturb it.
         */
        fun collectIdentifiers(): Map<String, String> {
            val clients = instanceLookup().privacyClients
            val map = HashMap<String, String>()
            if (clients == null) {
                return map
            } else {
                for (client in clients) {
                    val identifiers = client.identifiers
                    if (identifiers != null) {
                        map.putAll(identifiers)
                    }
                }
                return map
            }
        }
    }
}
