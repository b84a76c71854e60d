/*
 * Coordinates privacy consent for an account. It posts device identifiers, the promoted ACookie
 * and a cached GUC value to a consent service, parses the replies into TrapResult or
 * ConsentResponse objects, and writes the results into PrivacyPrefs and the AcookieProvider.
 * Network work runs off the caller's thread through the single-thread executor or
 * PrivacyThreadPool, and fetchConsentBlocking turns an executor job back into a blocking call.
 * refreshConsent records the current user before onAccountChanged runs, so many checks compare an
 * account's guid-or-device key against that stored user. Listener collections are shared across
 * threads and are copied under their own lock before they are iterated.
 */
package privacy

import acookie.ACookie
import acookie.AcookieProvider
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.ConditionVariable
import android.os.Handler
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConsentManager(context: Context) : ConsentManager2 {

    /**
     * Keeps the application context rather than the one passed in, because the companion holds
     * this object in a static field that outlives any Activity.
     */
    private var context: Context = context.applicationContext
    private val logTag = "Privacy-ACookie"

    /**
     * Single-threaded, so consent checks run one at a time in submission order.
     * fetchConsentBlocking must never be called on this thread: its job would queue behind the
     * blocked caller and never run.
     */
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each callback maps to an optional weak Handler, and registering the same callback again
     * replaces its handler. A null or cleared reference makes notifyConsentListeners run the
     * callback on the notifying thread.
     */
    private val consentListeners = HashMap<SimpleCallback, WeakReference<Handler>?>()
    /**
     * Because this is a list, a listener added twice is kept twice and notified twice.
     */
    private val accountListeners = ArrayList<AccountConsentListener>()

    private var currentAccount: PrivacyAccount? = null
    /**
     * When true, buildUrl picks STAGE_HOST instead of HOST, unless the bus.server property
     * overrides the host.
     */
    private var useStageHost: Boolean = false

    init {
        // Runs once for each constructed instance, before any request is built.
        PrivacyPrefs.initCmpIds(this.context)
    }

    @VisibleForTesting
    fun storeTrapState(account: PrivacyAccount?, result: TrapResult?) {
        // Saves the trap URI for the account, and saves its expiry only when a result is present.
        // ForwardingFetchCallback calls this after the same result has gone through
        // applyTrapResult.
        PrivacyPrefs.setTrapUri(context, account, result?.openUri.toString())
        if (result != null) {
            PrivacyPrefs.setTrapUriRecheckTimestamp(context, account, result.openUriExpiryTime)
        }
    }

    /**
     * Wraps a bare id so prefs lookups keyed by account can be made from a guid alone. The wrapper
     * carries no bearer headers.
     */
    @VisibleForTesting
    fun createStaticAccount(accountId: String?): PrivacyAccount = StaticAccount(accountId)

    /**
     * Builds and posts one request and returns the parsed reply. Network and JSON errors propagate
     * to the caller, and the blocking cookie lookup means this must run off the main thread.
     */
    @VisibleForTesting
    @Throws(JSONException::class, IOException::class, PrivacyNetworkClient.NetworkException::class)
    fun fetchJson(url: String, account: PrivacyAccount?, additionalParams: Map<String, String>?, body: JSONObject? = null): JSONObject? {
        val adIds: MutableMap<String, String> = HashMap()
        adIds.putAll(Identifiers.getAdIdentifiers(context))
        // Put after the ad identifiers, so on a key clash PrivacyManager's value wins.
        adIds.putAll(PrivacyManager.collectIdentifiers())
        val params = HashMap(additionalParams ?: emptyMap())
        // Base params are put after the caller's params, so they overwrite any caller param with
        // the same key.
        params.putAll(Identifiers.getBaseParams(context))
        val namespace = Identifiers.getDashboardNamespace(context)
        val gucCookie = PrivacyPrefs.getGucCookie(context, account)

        DebugLog.debug(logTag, "Getting ACookie for promotion from ACookieProvider .... ")
        val cookie: ACookie? = AcookieProvider.getInstance(context)?.getPromotedCookieBlocking()
        val cookieLogString1: String? = cookie?.a1Cookie.toString() ?: "null"
        val cookieLogString3: String? = cookie?.a3Cookie.toString() ?: "null"
        DebugLog.debug(logTag, "ACookie returned from ACookieProvider: ".plus(cookieLogString1).plus("; ").plus(cookieLogString3))

        // RequestPayload.create fixes the precedence of the payload keys; see its own comments for
        // the order.
        val payload = RequestPayload.create(adIds, params, namespace, cookie, gucCookie, body).payload

        val headers: MutableMap<String, String> = HashMap()
        // Each call gets a fresh request id. The account's bearer headers are added after it and
        // could replace it if they share the key.
        headers[REQUEST_ID_HEADER] = RandomStrings.generateToken()
        account?.bearerHeaders?.let { headers.putAll(it) }

        return PrivacyNetworkClient.post(url, headers, payload)
    }

    /**
     * Runs a consent check on the executor and waits for it, so by the time this returns the
     * callback has run. fetchConsentRecord and handleAdIdChange rely on this to read flags that
     * the callback set.
     */
    @VisibleForTesting
    @WorkerThread
    fun fetchConsentBlocking(account: PrivacyAccount?, params: Map<String, String>?, fetchCallback: FetchCallback) {
        val closer = ConditionVariable()
        executor.execute {
            try {
                val json = fetchJson(buildUrl(CONSENT_CHECK_PATH), account, params)
                fetchCallback.onSuccess(context, TrapResult.Parser.parse(json))
                // Runs only after onSuccess. If it throws, the same callback also gets onFailure,
                // even though the success path already ran.
                refreshAcookie(account)
            } catch (e: Exception) {
                fetchCallback.onFailure(context, e)
            }
            // Opened after both the success path and the failure path, so the waiting caller is
            // released either way.
            closer.open()
        }
        closer.block()
    }

    /**
     * Returns whether the consent record was fetched and saved. On a 400, 403 or 451 reply it
     * first runs one blocking consent check. Every other network status, and every other failure
     * inside fetchAndApplyConsentRecord, gives false.
     */
    @WorkerThread
    fun fetchConsentRecord(account: PrivacyAccount?): Boolean {
        return try {
            fetchAndApplyConsentRecord(account)
        } catch (e: PrivacyNetworkClient.NetworkException) {
            val statusCode = e.statusCode
            // 451: Unavailable For Legal Reasons
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == 451) {
                // A one-element array lets the anonymous callback, which runs on the executor,
                // report back. It is read only after fetchConsentBlocking has returned.
                val triggered = booleanArrayOf(false)
                // For 451 the plain default callback applies the trap result but never sets
                // triggered, so the record is not retried. For 400 or 403, a successful check sets
                // the flag and leads to one retry.
                val callback = if (statusCode == 451) FetchCallback.createDefault(this, account) else object : FetchCallback.DefaultFetchCallback(this@ConsentManager, account) {
                    // Failures of this recovery check are deliberately silent; the outer call
                    // simply returns false.
                    override fun onFailure(context: Context?, e: Exception) {}
                    override fun onSuccess(context: Context?, result: TrapResult?) {
                        super.onSuccess(context, result)
                        triggered[0] = true
                    }
                }
                fetchConsentBlocking(account, null, callback)
                if (triggered[0]) {
                    try {
                        // A second network failure is logged and gives false. Non-network failures
                        // are already logged and turned into false inside this call.
                        fetchAndApplyConsentRecord(account)
                    } catch (e2: PrivacyNetworkClient.NetworkException) {
                        PrivacyLogger.newBuilder().withErrorMessage(e2.message).send(context, "privacy_fetch_consent_record_failure")
                        false
                    }
                } else false
            } else false
        }
    }

    @VisibleForTesting
    fun fetchConsent(account: PrivacyAccount?, params: Map<String, String>?, fetchCallback: FetchCallback) {
        // Non-blocking form of fetchConsentBlocking. The callback still runs on the executor
        // thread, not on the caller's thread.
        PrivacyThreadPool.execute2 { fetchConsentBlocking(account, params, fetchCallback) }
    }

    @VisibleForTesting
    fun onAccountChanged(account: PrivacyAccount?, accountChanged: Boolean) {
        // When consent is required it tries to fetch the record first. A success ends here,
        // because fetchAndApplyConsentRecord has already notified listeners. If the record fetch
        // fails for a changed account, or consent is not required and the account changed,
        // listeners are notified and the current user's cached record is reapplied. The same
        // account with no consent required does nothing.
        PrivacyThreadPool.execute2 {
            if (PrivacyPrefs.isConsentRequired(context, account)) {
                val success = fetchConsentRecord(account)
                if (success || !accountChanged) return@execute2
            }
            if (accountChanged) {
                notifyConsentListeners()
                notifyAccountListeners(account)
                // consentRecord reads the current user, which refreshConsent stored before
                // scheduling this block.
                PrivacyPrefs.applyConsentRecord(context, consentRecord)
            }
        }
    }

    /**
     * Reads the cached record for guid. A missing or empty record is logged and yields an empty
     * map, so callers always get a ConsentRecord. The lookup key is whatever PrivacyPrefs derives
     * from a StaticAccount wrapping that id.
     */
    fun getConsentState(guid: String?): privacy.ConsentRecord {
        val account = createStaticAccount(guid)
        val jsonObject = PrivacyPrefs.getConsentRecord(context, account)
        if (jsonObject == null || jsonObject.isEmpty()) {
            PrivacyLogger.newBuilder().withGuid(PrivacyPrefs.getGuidOrDevice(account)).send(context, "privacy_cached_consent_record_not_exists")
            return privacy.ConsentRecord(guid, emptyMap())
        }
        return privacy.ConsentRecord(guid, jsonObject)
    }

    @VisibleForTesting
    fun buildUrl(path: String): String {
        // The bus.server system property (local stand-in servers), when set, replaces the host.
        val server = System.getProperty("bus.server")?.let { Uri.parse(it) }
        // Example: with no bus.server set and useStageHost false, the result is scheme SCHEME,
        // authority HOST and the given path, followed by one query parameter per base param.
        val urlBuilder = Uri.Builder()
            .scheme(server?.scheme ?: SCHEME)
            .encodedAuthority(server?.encodedAuthority ?: if (useStageHost) STAGE_HOST else HOST)
            .path(path)
        // The same base params also go into the JSON body in fetchJson, so the server receives
        // them twice.
        for (entry in Identifiers.getBaseParams(context)) {
            urlBuilder.appendQueryParameter(entry.key, entry.value)
        }
        return urlBuilder.build().toString()
    }

    fun hasFreshGuc(account: PrivacyAccount?): Boolean {
        // True only when a GUC is stored and its recheck time is still ahead of now. A timestamp
        // at or before now counts as stale, and requestConsent then goes to the network.
        return !TextUtils.isEmpty(PrivacyPrefs.getGucCookie(context, account)) && PrivacyPrefs.getGucCookieRecheckTimestamp(context, account) > System.currentTimeMillis()
    }

    /**
     * Obtains a DPoP key request, fetches device cookies, and on a non-empty reply stores the A1
     * and A3 cookies along with the access token and its lifetime. If the key pair is missing,
     * only a log is sent. An empty auth request does nothing and logs nothing.
     */
    @RequiresApi(api = 23)
    fun authenticateAgent(account: PrivacyAccount?) {
        if (DeviceCookieHelper.ensureDpopKeyPair()) {
            val authRequest = DeviceCookieHelper.getOrCreateDpopKey(context)
            if (!authRequest.isNullOrEmpty()) {
                try {
                    val response = DeviceCookieHelper.fetchDeviceCookies(context, authRequest)
                    if (response != null && !TextUtils.isEmpty(response.toString())) {
                        // access_token, a1Cookie and expires_in are required: if any is missing,
                        // getString or getLong throws and the catch logs a failure. a3Cookie may
                        // be absent.
                        val accessToken = response.getString("access_token")
                        val a1Cookie = response.getString("a1Cookie")
                        val a3Cookie = response.getJsonStringOrDefault("a3Cookie", null)
                        val expiresIn = response.getLong("expires_in")
                        storeAcookie(context, account, a1Cookie, a3Cookie)
                        AgentAuthPrefs.saveAccessToken(context, accessToken, expiresIn)
                        PrivacyLogger.newBuilder().send(context, "privacy_agent_authentication_success")
                    }
                } catch (e: Exception) {
                    PrivacyLogger.newBuilder().withErrorMessage(e.message).send(context, "privacy_agent_authentication_failure")
                }
            }
        } else {
            PrivacyLogger.newBuilder().send(context, "privacy_agent_authentication_key_not_generated")
        }
    }

    /**
     * Receives the outcome of one consent check and is bound to the manager and account it applies
     * to. The default form applies and logs the result; the forwarding form also reports to an
     * external ResultCallback2. Both run on the executor thread.
     */
    abstract class FetchCallback(val manager: ConsentManager, val account: PrivacyAccount?) {

        companion object CallbackFactory {
            fun createForwarding(internalManager: ConsentManager, account: PrivacyAccount?, externalCallback: ResultCallback2): FetchCallback {
                return ForwardingFetchCallback(internalManager, account, externalCallback)
            }

            fun createDefault(internalManager: ConsentManager, account: PrivacyAccount?): FetchCallback {
                return DefaultFetchCallback(internalManager, account)
            }
        }

        abstract fun onFailure(context: Context?, e: Exception)

        abstract fun onSuccess(context: Context?, result: TrapResult?)

        /**
         * Open so that callers can subclass it to set flags or chain work after the result has
         * been applied.
         */
        open class DefaultFetchCallback(manager: ConsentManager, account: PrivacyAccount?) : FetchCallback(manager, account) {
            override fun onFailure(context: Context?, e: Exception) {
                // Logged only when a context is given; otherwise the exception is dropped.
                context?.let { PrivacyLogger.newBuilder().withGuid(PrivacyPrefs.getGuidOrDevice(account)).withErrorMessage(e.message).send(it, "privacy_fetch_trap_failure") }
            }

            override fun onSuccess(context: Context?, result: TrapResult?) {
                // Called even for a null result; applyTrapResult ignores null.
                manager.applyTrapResult(account, result)
                if (result != null) {
                    val openUri = result.openUri
                    val gucCookie = result.guc
                    // The success log needs a URI, a GUC and a context together. With Parser's
                    // optString, the URI and GUC are empty values rather than null when missing.
                    if (openUri != null && gucCookie != null && context != null) {
                        PrivacyLogger.newBuilder().withGuid(PrivacyPrefs.getGuidOrDevice(account)).withTrapUri(openUri).withGucCookie(gucCookie).send(context, "privacy_fetch_trap_success")
                    }
                }
            }
        }

        class ForwardingFetchCallback(manager: ConsentManager, account: PrivacyAccount?, private val externalCallback: ResultCallback2) : DefaultFetchCallback(manager, account) {
            override fun onFailure(context: Context?, e: Exception) {
                super.onFailure(context, e)
                externalCallback.onError(e)
            }

            override fun onSuccess(context: Context?, result: TrapResult?) {
                super.onSuccess(context, result)
                if (result != null) {
                    // Example: an expiry of now plus 60000 ms passes the URI on. A missing expiry
                    // is parsed as 0, which gives null.
                    val validUri = if (result.openUriExpiryTime >= System.currentTimeMillis()) result.openUri else null
                    // Stores the full result whatever its expiry, so getPrivacyUri can later apply
                    // its own recheck test.
                    manager.storeTrapState(account, result)
                    externalCallback.onSuccess(validUri)
                }
            }
        }
    }

    /**
     * Saves the GUC, its recheck time and the ACookies from a check result; a null result changes
     * nothing. Parser's optString turns absent keys into empty strings, so those are stored as
     * empty rather than skipped.
     */
    @VisibleForTesting
    fun applyTrapResult(account: PrivacyAccount?, result: TrapResult?) {
        if (result != null) {
            PrivacyPrefs.setGucCookie(context, account, result.guc)
            PrivacyPrefs.setGucCookieRecheckTimestamp(context, account, result.recheckTimeMillis)
            storeAcookie(context, account, result.a1Cookie, result.a3Cookie)
        }
    }

    /**
     * Saves the raw A1 and A3 strings only when A1 is non-empty, A1 parses to exactly one
     * HttpCookie, and A3, when given, also parses to exactly one. The stored cookie is then
     * promoted.
     */
    private fun storeAcookie(context: Context, account: PrivacyAccount?, cookieStringFromServerA1: String?, cookieStringFromServerA3: String?) {
        if (TextUtils.isEmpty(cookieStringFromServerA1)) {
            DebugLog.debug(logTag, "A1 cookie is empty, skip update. Cookie in response: ".plus(cookieStringFromServerA1).plus("; ").plus(cookieStringFromServerA3))
            return
        }

        val accountId: String? = account?.guid

        try {
            // HttpCookie.parse needs a header-style prefix to accept a cookie string. A malformed
            // string throws, which the catch only logs, leaving the stored cookie unchanged.
            val a1CookieList = HttpCookie.parse("set-cookie: ".plus(cookieStringFromServerA1))
            val a3CookieList = if (cookieStringFromServerA3 != null) HttpCookie.parse("set-cookie: ".plus(cookieStringFromServerA3)) else null

            if (a1CookieList.size == 1 && (cookieStringFromServerA3 == null || a3CookieList?.size == 1)) {
                DebugLog.debug(logTag, "Updating ACookie for account: ".plus(accountId).plus(" in ACookieProvider. Cookie: ").plus(cookieStringFromServerA1).plus("; ").plus(cookieStringFromServerA3))
                cookieStringFromServerA1?.let { a1String ->
                    AcookieProvider.getInstance(context)?.saveCookie(accountId, a1String, cookieStringFromServerA3)
                    AcookieProvider.getInstance(context)?.promoteToV1()
                }
            }
        } catch (ex: Exception) {
            DebugLog.debug(logTag, "Invalid A1 or A3 cookie received: ".plus(ex.message))
            DebugLog.debug(logTag, "A1: ".plus(cookieStringFromServerA1))
            DebugLog.debug(logTag, "A3: ".plus(cookieStringFromServerA3))
        }
    }

    fun isCcpaAccount(account: PrivacyAccount?): Boolean {
        // A record without jurisdictionType, or with a null value there, gives false. The
        // comparison ignores case.
        val consentRecord = getConsentState(PrivacyPrefs.getGuidOrDevice(account)).recordMap
        return if (consentRecord.containsKey("jurisdictionType")) {
            consentRecord["jurisdictionType"].equals("CCPA", ignoreCase = true)
        } else false
    }

    /**
     * Fetches and saves the consent record and, when the reply's cache control asks, runs a
     * consent check. Success needs a non-null reply that parses and saves. NetworkException is
     * rethrown so fetchConsentRecord can choose a recovery; all other exceptions, such as a
     * missing data, meta or consentRecord object, are logged and give false.
     */
    @VisibleForTesting
    @WorkerThread
    @Throws(PrivacyNetworkClient.NetworkException::class)
    fun fetchAndApplyConsentRecord(account: PrivacyAccount?): Boolean {
        return try {
            val json = fetchJson(buildUrl(CONSENT_RECORD_PATH), account, null)
            val response = json?.let { ConsentResponse.parse(it) }
            
            val success = json != null && response != null && PrivacyPrefs.saveConsentResponse(context, account, response)
            
            response?.cacheControl?.let {
                if (it.triggerConsentCheck) {
                    // A nested blocking check on the executor, so this method must itself run on
                    // some other thread.
                    fetchConsentBlocking(account, null, FetchCallback.DefaultFetchCallback(this, account))
                }
            }

            // Runs whether or not the save succeeded, and only for the current user, because
            // consentRecord reads the current user's record.
            if (PrivacyPrefs.getCurrentUser(context).equals(PrivacyPrefs.getGuidOrDevice(account), ignoreCase = false)) {
                PrivacyPrefs.applyConsentRecord(context, consentRecord)
            }
            PrivacyLogger.newBuilder().send(context, "privacy_fetch_consent_record_success")
            
            // Consent listeners hear only about the current user (an exact, case-sensitive match).
            // Account listeners hear about every successful save.
            if (success) {
                if (PrivacyPrefs.getCurrentUser(context).equals(PrivacyPrefs.getGuidOrDevice(account), ignoreCase = false)) {
                    notifyConsentListeners()
                }
                notifyAccountListeners(account)
            }
            success
        } catch (e: Exception) {
            if (e is PrivacyNetworkClient.NetworkException) throw e
            PrivacyLogger.newBuilder().withErrorMessage(e.message).send(context, "privacy_fetch_consent_record_failure")
            false
        }
    }

    fun notifyAccountListeners(account: PrivacyAccount?) {
        val currentUser = PrivacyPrefs.getCurrentUser(context)
        // Iterates a snapshot taken under the lock, so listeners can register others without
        // concurrent modification. ConsentUpdateListener hears about every account,
        // ConsentChangeListener only about the current user, and other listener types are skipped.
        for (listener in synchronized(accountListeners) { accountListeners.toList() }) {
            if (listener is ConsentUpdateListener) {
                listener.onConsentChanged(getConsentState(PrivacyPrefs.getGuidOrDevice(account)))
            } else if (listener is ConsentChangeListener && currentUser == PrivacyPrefs.getGuidOrDevice(account)) {
                listener.onConsentChanged(getConsentState(PrivacyPrefs.getGuidOrDevice(account)))
            }
        }
    }

    fun notifyConsentListeners() {
        // Snapshot as above. A live handler gets the callback posted to its thread; otherwise the
        // callback runs inline on this thread.
        for ((runnable, ref) in synchronized(consentListeners) { consentListeners.toList() }) {
            val handler = ref?.get()
            if (handler != null) {
                handler.post { runnable.run() }
            } else {
                runnable.run()
            }
        }
    }

    @WorkerThread
    fun handleAdIdChange(account: PrivacyAccount?) {
        PrivacyLogger.newBuilder().withGuid(PrivacyPrefs.getGuidOrDevice(account)).send(context, "privacy_ads_id_changed")
        val triggered = booleanArrayOf(false)
        fetchConsentBlocking(account, null, object : FetchCallback.DefaultFetchCallback(this@ConsentManager, account) {
            override fun onFailure(context: Context?, e: Exception) {}
            override fun onSuccess(context: Context?, result: TrapResult?) {
                super.onSuccess(context, result)
                triggered[0] = true
            }
        })
        if (triggered[0]) fetchConsentRecord(account)
    }

    @VisibleForTesting
    fun refreshAcookie(account: PrivacyAccount?) {
        if (!DeviceCookieHelper.isDpopSupported(context)) return
        val promoted: Boolean? = AcookieProvider.getInstance(context)?.isPromotedToV1()
        if (promoted == true && DeviceCookieHelper.needsDeviceCookieRefresh(context)) {
            authenticateAgent(account)
        }
    }

    /**
     * Holds the consentRecord object nested inside the reply's data object. getJSONObject throws
     * if it is missing.
     */
    class ConsentRecordData private constructor(@JvmField val json: JSONObject) {
        companion object {
            fun parse(jsonObject: JSONObject): ConsentRecordData = ConsentRecordData(jsonObject.getJSONObject("consentRecord"))
        }
    }

    /**
     * Timing hints read from the reply's meta object. Times arrive in seconds and are kept in
     * milliseconds.
     */
    class CacheControl private constructor(json: JSONObject) {
        @JvmField
        val recheckTimeMillis: Long
        @JvmField
        val triggerConsentCheck: Boolean
        @JvmField
        val expiryTimeMillis: Long

        init {
            val curUnixTime = System.currentTimeMillis() / 1000
            val jsonObject = json.getJSONObject("cacheControl")
            // A missing recheckTime defaults to now. Example: a recheckTime of 1700 gives
            // 1,700,000 ms.
            recheckTimeMillis = jsonObject.optLong("recheckTime", curUnixTime) * 1000
            triggerConsentCheck = json.optBoolean("triggerConsentCheck")
            val futureExpiryTime = PrivacyPrefs.getFutureTimestampSeconds()
            // Expiry is capped at getFutureTimestampSeconds, and a missing expiry uses the cap.
            // Example: with a cap of 500, an expiryTime of 900 gives 500,000 ms and one of 300
            // gives 300,000 ms.
            expiryTimeMillis = min(jsonObject.optLong("expiryTime", futureExpiryTime), futureExpiryTime) * 1000
        }

        companion object {
            fun parse(jsonObject: JSONObject): CacheControl {
                return CacheControl(jsonObject)
            }
        }
    }

    /**
     * Parses eagerly. A missing data or meta object makes the constructor throw JSONException.
     */
    class ConsentResponse private constructor(json: JSONObject) {
        val consentRecord: ConsentRecordData = ConsentRecordData.parse(json.getJSONObject("data"))
        val cacheControl: CacheControl = CacheControl.parse(json.getJSONObject("meta"))

        companion object {
            fun parse(jsonObject: JSONObject): ConsentResponse = ConsentResponse(jsonObject)
        }
    }

    fun isOptOutState(isCcpa: Boolean, state: String?): Boolean {
        // True only for a CCPA record whose state is one of the five listed codes, ignoring case.
        // A null state gives false.
        return isCcpa && ("CA".equals(state, ignoreCase = true) || "VA".equals(state, ignoreCase = true) || "CO".equals(state, ignoreCase = true) || "CT".equals(state, ignoreCase = true) || "UT".equals(state, ignoreCase = true))
    }

    fun isStageEnvironment(): Boolean = useStageHost

    /**
     * Looks only at the jurisdiction: true for a CCPA record when the purpose is att, ignoring
     * case.
     */
    override fun hasConsentFor(account: PrivacyAccount?, purpose: String?): Boolean {
        val state = getConsentState(PrivacyPrefs.getGuidOrDevice(account))
        return state.isCcpaJurisdiction && "att".equals(purpose, ignoreCase = true)
    }

    override fun setConsent(account: PrivacyAccount?, hasConsent: Boolean) {
        // Asynchronous. With hasConsent false, it fetches only when prefs say consent is required,
        // and the fetch result is discarded.
        PrivacyThreadPool.execute2 { if (hasConsent || PrivacyPrefs.isConsentRequired(context, account)) fetchConsentRecord(account) }
    }

    override fun addListener(listener: AccountConsentListener) {
        synchronized(accountListeners) { accountListeners.add(listener) }
    }

    override fun requestConsent(account: PrivacyAccount?, params: Map<String, String>, callback: ResultCallback2) {
        // A fresh GUC answers at once with a null URI and makes no network call. Otherwise the
        // check runs asynchronously and the forwarding callback reports from the executor thread.
        if (hasFreshGuc(account)) {
            callback.onSuccess(null)
        } else {
            fetchConsent(account, params, FetchCallback.createForwarding(this, account, callback))
        }
    }

    /**
     * Always reads the current user's record, not any particular account's.
     */
    override fun getAllConsentData(): Map<String, String> = getConsentState(PrivacyPrefs.getCurrentUser(context)).recordMap

    override fun hasConsent(account: PrivacyAccount?): Boolean {
        val state = getConsentState(PrivacyPrefs.getGuidOrDevice(account))
        // True only for a CCPA record whose state is CA, ignoring case.
        return state.isCcpaJurisdiction && "CA".equals(state.state, ignoreCase = true)
    }

    @WorkerThread
    override fun syncWithServer(account: PrivacyAccount?) {
        // Blocking, like handleAdIdChange, which it delegates to entirely.
        handleAdIdChange(account)
    }

    override fun setLanguage(guid: String) {
        // Clears every cached consent value for guid (the GUC and its recheck time, the trap URI
        // and its recheck time, and the consent) and then removes that guid's ACookie.
        PrivacyPrefs.clearGucCookie(context, guid)
        PrivacyPrefs.clearGucCookieRecheckTimestamp(context, guid)
        PrivacyPrefs.clearTrapUri(context, guid)
        PrivacyPrefs.clearTrapUriRecheckTimestamp(context, guid)
        PrivacyPrefs.clearConsent(context, guid)

        DebugLog.debug(logTag, "Clear ACookie for account: ".plus(guid).plus(" in ACookieProvider"))
        AcookieProvider.getInstance(context)?.removeCookie(guid)
    }

    @Throws(IllegalArgumentException::class)
    override fun getPrivacyUri(account: PrivacyAccount?): Uri? {
        DebugLog.debug(logTag, "Set current account to ".plus(PrivacyPrefs.getGuidOrDevice(account)).plus(" since getCachedTrap called"))
        refreshConsent(account)

        val openUri = PrivacyPrefs.getTrapUri(context, account)
        if (TextUtils.isEmpty(openUri)) {
            return null
        }

        val recheckTimestamp = PrivacyPrefs.getTrapUriRecheckTimestamp(context, account)
        if (recheckTimestamp <= System.currentTimeMillis()) {
            PrivacyLogger.newBuilder().send(context, "privacy_cached_trap_expired")
            return null
        }

        val uriObj = Uri.parse(openUri)
        PrivacyLogger.newBuilder().withTrapUri(uriObj).send(context, "privacy_cached_trap_exists")
        return uriObj
    }

    /**
     * Built from the stored current user and that user's cached map, so the result changes
     * whenever refreshConsent switches accounts.
     */
    override val consentRecord: privacy.ConsentRecord get() {
        return privacy.ConsentRecord(PrivacyPrefs.getCurrentUser(context), getAllConsentData())
    }

    override fun isConsentPending(account: PrivacyAccount?): Boolean {
        val state = getConsentState(PrivacyPrefs.getGuidOrDevice(account))
        // Delegates to isOptOutState, using the cached record's jurisdiction flag and state for
        // this account.
        return isOptOutState(state.isCcpaJurisdiction, state.state)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun isGdprConsentNeeded(account: PrivacyAccount?): Boolean {
        val state = getConsentState(PrivacyPrefs.getGuidOrDevice(account))
        // True only for a CCPA record whose state is WA, ignoring case.
        return state.isCcpaJurisdiction && "WA".equals(state.state, ignoreCase = true)
    }

    override fun clearConsent(account: PrivacyAccount?) {
        PrivacyLogger.newBuilder().send(context, "privacy_privacy_link_flow_dismissed")
        // Runs a check asynchronously; once it succeeds, setConsent(account, true) queues a record
        // fetch. Failures are silent.
        fetchConsent(account, null, object : FetchCallback.DefaultFetchCallback(this@ConsentManager, account) {
            override fun onFailure(context: Context?, e: Exception) {}
            override fun onSuccess(context: Context?, result: TrapResult?) {
                super.onSuccess(context, result)
                setConsent(account, true)
            }
        })
    }

    override fun isCcpaApplicable(account: PrivacyAccount?): Boolean {
        val state = getConsentState(PrivacyPrefs.getGuidOrDevice(account))
        // True only for a CCPA record whose state is UT, ignoring case.
        return state.isCcpaJurisdiction && "UT".equals(state.state, ignoreCase = true)
    }

    override fun updateConsent(account: PrivacyAccount?, queryParams: Map<String, String>) {
        val guc = queryParams[GUC_PARAM]
        val recheckTimeStr = queryParams[RECHECK_TIME_PARAM]
        
        // Saves the GUC only when both guc and recheckTime are non-empty. recheckTime must be
        // whole seconds, since toLong throws NumberFormatException on any other text.
        if (!TextUtils.isEmpty(guc) && !TextUtils.isEmpty(recheckTimeStr)) {
            PrivacyPrefs.setGucCookie(context, account, guc)
            // Example: a recheckTime of 10 becomes 10,000 ms, which lies in the past and is raised
            // to the current time, so hasFreshGuc already treats the new GUC as stale.
            val recheckTime = (recheckTimeStr!!.toLong() * 1000).let { 
                val now = System.currentTimeMillis()
                if (it < now) now else it
            }
            PrivacyPrefs.setGucCookieRecheckTimestamp(context, account, recheckTime)

            queryParams[GUC_PARAM]?.let {
                PrivacyLogger.newBuilder().withGuid(PrivacyPrefs.getGuidOrDevice(account)).withGucCookie(it).send(context, "privacy_dismiss_trap_save_guc")
            }
            fetchConsent(account, null, FetchCallback.createDefault(this, account))
        }
        // Runs in every case. getPrivacyUri also makes the account current and returns null when
        // there is no live trap URI.
        PrivacyPrefs.clearCachedTrap(context, getPrivacyUri(account))
    }

    /**
     * Compares a hash of the current ad id with the stored hash: the same hash gives false. A
     * different hash is stored, and the result is whether an earlier hash existed, so the first
     * run gives false and a later change gives true. An empty current id stores nothing and
     * reports whether a hash is stored.
     */
    override fun isReady(): Boolean {
        val cachedGpid = PrivacyPrefs.getGpaid(context)
        val currentGpid = Identifiers.getGpaid(context)
        if (!TextUtils.isEmpty(currentGpid)) {
            val hashedGpid = PrivacyUtils.hashInput(currentGpid!!)
            if (hashedGpid == cachedGpid) return false
            PrivacyPrefs.setGpaid(context, hashedGpid)
        }
        return !TextUtils.isEmpty(cachedGpid)
    }

    override fun refreshConsent(account: PrivacyAccount?) {
        // Computed before setCurrentUser overwrites the stored user, and compared ignoring case,
        // so it reflects a switch from the previous user.
        val accountChanged = !PrivacyPrefs.getGuidOrDevice(account).equals(PrivacyPrefs.getCurrentUser(context), ignoreCase = true)
        val guid = account?.guid
        PrivacyPrefs.setCurrentUser(context, account)
        this.currentAccount = account
        DebugLog.debug(logTag, "Propagate current account: ".plus(guid).plus(" to ACookieProvider"))
        AcookieProvider.getInstance(context)?.setCurrentAccount(guid)
        // Comes last because the block it schedules reads the current user that the lines above
        // have just set.
        onAccountChanged(account, accountChanged)
    }

    override fun setCallback(listener: SimpleCallback, handler: WeakReference<Handler>?) {
        // Putting the same listener again replaces its handler rather than adding a second entry.
        synchronized(consentListeners) { consentListeners[listener] = handler }
    }

    /**
     * An account that has only an id and no bearer headers; getConsentState uses it to look up
     * records by guid.
     */
    class StaticAccount(private val accountId: String?) : PrivacyAccount {
        override fun getGuid(): String? = accountId
        override fun getBearerHeaders(): Map<String, String>? = null
    }

    /**
     * Immutable snapshot of one consent-check reply. Times are in milliseconds.
     */
    class TrapResult(builder: Builder) {
        @JvmField
        val openUri: Uri?
        @JvmField
        val guc: String?
        @JvmField
        val a1Cookie: String?
        @JvmField
        val a3Cookie: String?
        @JvmField
        val recheckTimeMillis: Long
        @JvmField
        val openUriExpiryTime: Long
        @JvmField
        val hasJurisdiction: Boolean
        @JvmField
        val jurisdiction: String?
        @JvmField
        val hasGdprJurisdiction: Boolean
        @JvmField
        val isGdprJurisdiction: Boolean

        init {
            openUri = builder.openUri
            guc = builder.guc
            a1Cookie = builder.a1Cookie
            a3Cookie = builder.a3Cookie
            recheckTimeMillis = builder.recheckTime
            openUriExpiryTime = builder.openUriExpiryTime
            hasJurisdiction = builder.hasJurisdiction
            jurisdiction = builder.jurisdiction
            hasGdprJurisdiction = builder.hasGdprJurisdiction
            isGdprJurisdiction = builder.isGdprJurisdiction
        }

        /**
         * Properties have private setters, so values are set only through the chained setX
         * methods.
         */
        class Builder {
            var openUri: Uri? = null
                private set
            var guc: String? = null
                private set
            var a1Cookie: String? = null
                private set
            var a3Cookie: String? = null
                private set
            var recheckTime: Long = 0
                private set
            var openUriExpiryTime: Long = 0
                private set
            var hasJurisdiction: Boolean = false
                private set
            var jurisdiction: String? = null
                private set
            var hasGdprJurisdiction: Boolean = false
                private set
            var isGdprJurisdiction: Boolean = false
                private set

            fun setOpenUri(uri: Uri?): Builder { openUri = uri; return this }
            fun setGuc(guc: String?): Builder { this.guc = guc; return this }
            fun setA1Cookie(a1Cookie: String?): Builder { this.a1Cookie = a1Cookie; return this }
            fun setA3Cookie(a3Cookie: String?): Builder { this.a3Cookie = a3Cookie; return this }
            fun setRecheckTime(recheckTime: Long): Builder { this.recheckTime = recheckTime; return this }
            fun setOpenUriExpiryTime(expiry: Long): Builder { openUriExpiryTime = expiry; return this }
            fun setHasJurisdiction(has: Boolean): Builder { hasJurisdiction = has; return this }
            fun setJurisdiction(j: String?): Builder { jurisdiction = j; return this }
            fun setHasGdprJurisdiction(has: Boolean): Builder { hasGdprJurisdiction = has; return this }
            fun setIsGdprJurisdiction(is_gdpr: Boolean): Builder { isGdprJurisdiction = is_gdpr; return this }

            companion object {
                fun newBuilder() = Builder()
            }
        }

        companion object Parser {
            /**
             * A null JSON gives null. Missing strings become empty strings, so openUri is parsed
             * from empty text rather than left null. Missing times become 0, which counts as
             * already expired. The has-flags record whether a key was present, separately from its
             * value.
             */
            fun parse(json: JSONObject?): TrapResult? {
                return if (json == null) null else Builder.newBuilder()
                    .setOpenUri(Uri.parse(json.optString("openUri")))
                    .setGuc(json.optString("guc"))
                    .setA1Cookie(json.optString("a1Cookie"))
                    .setA3Cookie(json.optString("a3Cookie"))
                    .setRecheckTime(json.optLong("recheckTime") * 1000)
                    .setOpenUriExpiryTime(json.optLong("openUriExpiryTime") * 1000)
                    .setHasJurisdiction(json.has("jurisdiction"))
                    .setJurisdiction(json.optString("jurisdiction"))
                    .setHasGdprJurisdiction(json.has("isGDPRJurisdiction"))
                    .setIsGdprJurisdiction(json.optBoolean("isGDPRJurisdiction", false))
                    .let { TrapResult(it) }
            }
        }
    }

    /**
     * The base is the params map, to which device identifiers are added as an array of type/id
     * objects, along with locale and namespace. The GUC is added only when non-empty. Body keys
     * then overwrite any same-named key, and the ACookie values go in last, so they win over the
     * body.
     */
    class RequestPayload(val payload: JSONObject) {
        companion object {
            fun create(adIdMap: Map<String, String>, params: Map<String, String>, namespace: String?, cookie: ACookie?, gucCookie: String?, json: JSONObject?): RequestPayload {
                val payloadObj = JSONObject(params)
                val deviceIdentifiers = JSONArray()
                adIdMap.forEach { (type, id) ->
                    deviceIdentifiers.put(JSONObject().apply {
                        put(RequestParams.typeKey, type)
                        put(RequestParams.idKey, id)
                    })
                }
                payloadObj.put(RequestParams.deviceIdentifiersKey, deviceIdentifiers)
                payloadObj.put(RequestParams.deviceLocaleKey, Identifiers.getLocaleString())
                // org.json drops a key put with a null value, so a null namespace leaves no
                // namespace key.
                payloadObj.put(RequestParams.namespaceKey, namespace)

                if (!TextUtils.isEmpty(gucCookie)) {
                    payloadObj.put(RequestParams.gucKey, gucCookie)
                }
                json?.let { body ->
                    body.keys()?.forEach { key ->
                        payloadObj.put(key, body.opt(key))
                    }
                }

                cookie?.let {
                    payloadObj.put(RequestParams.a1CookieKey, it.a1Value)
                    payloadObj.put(RequestParams.a3CookieKey, it.a3Value)
                }
                return RequestPayload(payloadObj)
            }
        }
    }

    companion object {
        const val GUC_PARAM = "guc"
        const val RECHECK_TIME_PARAM = "recheckTime"

        const val CONSENT_CHECK_PATH = "/v1/consentCheck"
        const val INLINE_PCE_PATH = "/v1/consent/inlinePCE"
        const val CONSENT_RECORD_PATH = "/v1/consentRecord"
        const val SCHEME = "https"

        const val HOST = "api.consent.example"
        const val STAGE_HOST = "staging.consent.example"
        const val REQUEST_ID_HEADER = "y-rid"

        /**
         * The static reference holds only the manager, which keeps the application context;
         * volatile supports the unlocked first read in getOrCreateInstance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ConsentManager? = null

        /**
         * Double-checked creation: only the first caller under the lock builds the instance,
         * initialises DebugLog and sets SSL pinning from resources. Later callers get the cached
         * instance, and their context is ignored.
         */
        fun getOrCreateInstance(context: Context): ConsentManager {
            var inst = instance
            if (inst == null) {
                synchronized(this) {
                    inst = instance
                    if (inst == null) {
                        inst = ConsentManager(context)
                        DebugLog.init(context)
                        instance = inst
                        PrivacyNetworkClient.sslPinningEnabled = context.resources.getBoolean(R.bool.enable_ssl_pinning)
                    }
                }
            }
            return inst!!
        }

        fun getInstanceChecked(context: Context): ConsentManager {
            // getOrCreateInstance has already stored the instance, so this assignment writes back
            // the same object.
            if (instance == null) {
                instance = getOrCreateInstance(context)
            }
            return instance!!
        }

        @JvmStatic
        fun getInstance(context: Context): ConsentManager2 = getInstanceChecked(context)
    }
}
