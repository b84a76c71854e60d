/*
 * Stores one A1/A3 cookie pair per account in SharedPreferences, caches it in memory, and hands it
 * out either synchronously or through callbacks, whole or narrowed to a single domain. Reads go
 * through getCookieCached, which checks an in-memory map, then preferences, and for an account
 * other than the device copies the device cookie into that account's slot. When no device cookie
 * exists, requestCookieAsync generates one on a single-thread executor. saveCookie and
 * setCurrentAccount write cookies back, mirror the current account's cookie into the device slot,
 * notify observers on a second single-thread executor, and reset the domain and set caches.
 * @Synchronized methods share the instance lock, while callback-based methods hand their work to
 * executors.
 */
package acookie

import android.content.Context
import android.content.SharedPreferences
import android.os.ConditionVariable
import android.webkit.CookieManager
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import privacy.PrivacyConfig
import privacy.PrivacyLogger
import privacy.getBooleanOrDefault
import privacy.getStringOrDefault
import privacy.getStringSetOrDefault
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The constructor is private, so callers get the shared instance from getInstance.
 */
class AcookieProvider private constructor(context: Context) {
    /**
     * Only the application context is held, and only weakly; when it is gone, the preference
     * helpers return null and every read or write through them silently does nothing.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    /**
     * Copy-on-write lets notifyExecutor iterate over the observers while addObserver appends on
     * another thread.
     */
    private val observers = CopyOnWriteArrayList<CookieObserver>()
    private val promotionListeners = mutableListOf<CookieEventListener>()
    /**
     * Loaded once at construction, falling back to the device key; it is null only when no context
     * was available.
     */
    private var currentAccount: String? = getDefaultPrefs()?.getStringOrDefault(PREF_CURRENT_ACCOUNT, DEFAULT_ACCOUNT)
    private val tag: String = "ACookieProvider"
    /**
     * Keyed by normalized guid, plus the without-BID key. clearCaches never evicts it, so entries
     * live as long as the instance.
     */
    private val cookieCache: ConcurrentHashMap<String, ACookie> = ConcurrentHashMap<String, ACookie>()
    /**
     * Keyed by the domain exactly as passed to getCookieForDomain and rebuilt lazily; clearCaches
     * empties it whenever the account, the saved cookie or the domain list changes.
     */
    private val domainCookieCache: ConcurrentHashMap<String, ACookie> = ConcurrentHashMap<String, ACookie>()
    private var cookieSetCache = CopyOnWriteArraySet<ACookie>()
    /**
     * The domain list saved by setTopLevelDomains wins over the built-in default. An empty set
     * here makes the domain lookups return null or empty results.
     */
    private var topLevelDomains: Set<String> = getDefaultPrefs()?.getStringSetOrDefault(PREF_TOP_LEVEL_DOMAINS, TOP_LEVEL_DOMAINS) ?: emptySet()

    @Synchronized
    fun getCookieForAccount(accountGuid: String?): ACookie {
        // Without any stored cookie for the account or the device, this falls back to the shared
        // cookie without BID, so it never returns null.
        val cookie = getCookieCached(normalizeGuid(accountGuid)) ?: getCookieWithoutBid()
        return ACookie(cookie.a1, cookie.a3)
    }

    /**
     * Retrieves the cookie of [guid] and passes it to [callback]. If none is stored, the device
     * cookie is read or generated asynchronously.
     */
    fun requestCookie(guid: String?, callback: CookieCallback?) {
        // getCookieCached normalizes a null guid to the device key and may read preferences on the
        // caller's thread. On a miss, the async path looks only at the device cookie whatever the
        // guid is. Its callback then runs on cookieExecutor rather than callbackExecutor.
        val cachedCookie = getCookieCached(guid)
        if (cachedCookie == null) {
            requestCookieAsync(callback)
        } else {
            callbackExecutor.execute { callback?.onACookieReady(ACookie(cachedCookie.a1, cachedCookie.a3)) }
        }
    }

    @VisibleForTesting
    fun getCookieByGuid(accountGuid: String): ACookie? {
        // Here a miss on the device slot stays null; a miss on any other account falls back to the
        // device cookie.
        return if (accountGuid == DEFAULT_ACCOUNT) {
            readCookie(DEFAULT_ACCOUNT)
        } else {
            // Get device cookie and if we need to set an A cookie for another account,
            // we match device's
            readCookie(accountGuid) ?: readCookie(DEFAULT_ACCOUNT)?.also {
                // Persisting the copy pins the account to the device cookie's current values, even
                // if the device slot changes later.
                writeCookie(accountGuid, it)
            }
        }
    }

    /**
     * Retrieves the set of cookies for the domains available through [applyConfig] or
     * [setTopLevelDomains] for the current account, and runs [callback] once they are retrieved.
     */
    fun getCookieSet(callback: CookieSetCallback?) {
        // Uses the cached per-domain set when one exists; otherwise it fetches the current cookie
        // through a callback and derives the set there, without storing it in cookieSetCache.
        val allCookies = getAllCookies()
        if (allCookies.isNotEmpty()) {
            // Copy collection as it could be updated after we return
            val immutable = allCookies.toSet()
            callbackExecutor.execute { callback?.onCookieSetReady(immutable) }
        } else {
            requestCurrentCookie(object : CookieCallback {
                override fun onACookieReady(cookieData: ACookie) {
                    val immutable = getDomainCookies(cookieData)
                    callback?.onCookieSetReady(immutable.toSet())
                }
            })
        }
    }

    @WorkerThread
    fun getPromotedCookieBlocking(): ACookie {
        AcookieLog.log(tag, "Getting A Cookie for account: $PREF_PROMOTED_ACCOUNT")
        // Reads the slot that saveCookie always writes. Without it, the calling thread waits until
        // requestCookieAsync delivers the device cookie, so this must not run on cookieExecutor's
        // own thread.
        return getCookieByGuid(PREF_PROMOTED_ACCOUNT) ?: run {
            val blocker = ConditionVariable()
            // A one-element array lets the anonymous callback hand its result back to the waiting
            // thread.
            val cookieRef = arrayOfNulls<ACookie>(1)
            requestCookieAsync(object : CookieCallback {
                override fun onACookieReady(aCookieData: ACookie) {
                    cookieRef[0] = aCookieData
                    blocker.open()
                }
            })

            blocker.block()
            // The callback fills the array before it opens the condition, so the array is non-null
            // once block returns.
            cookieRef[0]!!
        }
    }

    @VisibleForTesting
    @Synchronized
    fun getCookieCached(guid: String?): ACookie? {
        // Example: guid null becomes "device". A preference hit is memoized under that key, so
        // later calls skip preferences.
        val normalizedGuid = normalizeGuid(guid)
        val cached = cookieCache[normalizedGuid]
        return (cached ?: getCookieByGuid(normalizedGuid))?.also {
            cookieCache[normalizedGuid] = it
        }
    }

    /**
     * Synchronously retrieves cookie for [domain] based on the current account.
     */
    @Synchronized
    fun getCookieForDomain(domain: String): ACookie? {
        // A null result is never cached, so a domain outside the configured list repeats the full
        // lookup on each call.
        return domainCookieCache[domain] ?: getCookieCached(currentAccount)
            ?.let { findCookieForDomain(it, domain) }
            ?.also { domainCookieCache[domain] = it }
    }

    @VisibleForTesting
    @Synchronized
    fun getAllCookies(): Set<ACookie> {
        // The live cached set is returned as is. getCookieSet copies it before passing it to
        // another thread.
        if (cookieSetCache.isNotEmpty()) {
            return cookieSetCache
        } else {
            val allCookies = getDomainCookies(getCookieCached(currentAccount))
            cookieSetCache = CopyOnWriteArraySet(allCookies)
            return allCookies
        }
    }

    @VisibleForTesting
    fun getCookieManager(): CookieManager {
        return CookieManager.getInstance()
    }

    @VisibleForTesting
    fun requestCookieAsync(callback: CookieCallback?) {
        // The single-thread executor serializes concurrent requests. preferences apply() updates
        // memory at once, so a second queued request finds the cookie the first one wrote instead
        // of generating another.
        cookieExecutor.execute {
            val cached = getCookieByGuid(DEFAULT_ACCOUNT)
            if (cached != null) {
                callback?.onACookieReady(ACookie(cached.a1, cached.a3))
            } else {
                // Only the device slot is written here; cookieCache picks the new cookie up on the
                // next getCookieCached read. Observers are queued before the callback runs.
                val newCookie = generateNewCookie(generateBid = true)
                writeCookie(DEFAULT_ACCOUNT, newCookie)
                PrivacyLogger.newBuilder().send(contextRef.get(), "privacy_v0_acookie_with_bid")
                val newCookieData = ACookie(newCookie.a1, newCookie.a3)
                notifyCookieChanged(newCookieData)
                callback?.onACookieReady(newCookieData)
            }
        }
    }

    @VisibleForTesting
    @Synchronized
    fun getCookieWithoutBid(): ACookie {
        // The first call on an instance generates, persists and caches a cookie without BID; later
        // calls return the cached pair.
        return cookieCache[PREF_COOKIE_WITHOUT_BID] ?: run {
            val newCookie = generateNewCookie()
            writeCookie(PREF_COOKIE_WITHOUT_BID, newCookie)
            PrivacyLogger.newBuilder().send(contextRef.get(), "privacy_v0_acookie_without_bid")
            cookieCache[PREF_COOKIE_WITHOUT_BID] = newCookie
            newCookie
        }
    }

    @VisibleForTesting
    fun isPromotedToV1(): Boolean? {
        // Null means no context was available to open the preferences.
        return getCookiePrefs()?.getBooleanOrDefault(PREF_ACOOKIE_PROMOTED_TO_V1, false)
    }

    @VisibleForTesting
    fun notifyCookieChanged(newCookieData: ACookie) {
        // Returns at once; observers run later on notifyExecutor, one at a time, in registration
        // order.
        AcookieLog.log(tag, "Trying to notify cookie change. New A1 Cookie: ${newCookieData.a1}." +
                " New A3 Cookie: ${newCookieData.a3}.")
        notifyExecutor.execute {
            for (observer in observers) {
                observer.onCookieChanged(newCookieData)
            }
        }
    }

    @Synchronized
    fun promoteToV1() {
        // The check and the set happen under the instance lock, so at most one caller per flag
        // reset queues the promotion events.
        val isPromoted = getCookiePrefs()?.getBooleanOrDefault(PREF_ACOOKIE_PROMOTED_TO_V1, false)
        if (isPromoted != true) {
            getCookiePrefs()?.edit()?.putBoolean(PREF_ACOOKIE_PROMOTED_TO_V1, true)?.apply()
            notifyExecutor.execute {
                // Running on notifyExecutor orders the listener calls after any observer
                // notifications already queued. The cookie is null only when neither the promoted
                // slot nor the device slot holds one.
                val newCookie = getCookieByGuid(PREF_PROMOTED_ACCOUNT)
                PrivacyLogger.newBuilder().send(contextRef.get(), "privacy_v0_acookie_promoted_to_v1")
                PrivacyLogger.newBuilder().send(contextRef.get(), "app_act_acookie_promoted")
                promotionListeners.forEach {
                    it.onCookieEvent(CookieEvent.PROMOTE_V0_TO_V1, newCookie)
                }
            }
        }
    }

    @Synchronized
    fun applyConfig(config: JSONObject) {
        // Example: a "top_level_domains" array ["example.com", "", "example.org"] yields
        // {example.com, example.org}. A missing array yields an empty set, which
        // setTopLevelDomains ignores, so the current list stays.
        PrivacyConfig.applyConfig(contextRef.get(), config)
        val tlds = mutableSetOf<String>()
        val jsonArray = config.optJSONArray(CONFIG_TOP_LEVEL_DOMAINS)
        jsonArray?.also {
            for (i in 0 until it.length()) {
                if (it.optString(i).isNullOrEmpty()) continue
                tlds.add(it.optString(i))
            }
        }
        setTopLevelDomains(tlds)
    }

    private fun getDefaultPrefs(): SharedPreferences? = contextRef.get()?.getSharedPreferences(PREFS_DEFAULT, Context.MODE_PRIVATE)

    private fun getCookiePrefs(): SharedPreferences? = contextRef.get()?.getSharedPreferences(PREFS_COOKIE_DATA, Context.MODE_PRIVATE)

    @VisibleForTesting
    fun readCookie(guid: String): ACookie? {
        // Missing key or missing context both give null.
        val cookieStringSet = getCookiePrefs()?.getStringSetOrDefault(cookieKey(guid), null)
        return cookieStringSet?.let { ACookie.parser.fromSet(it) }
    }

    @VisibleForTesting
    fun writeCookie(guid: String, cookieData: ACookie) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getCookiePrefs()?.edit()?.putStringSet(cookieKey(guid), cookieData.toStringSet())?.apply()
    }

    @Synchronized
    fun saveCookie(account: String?, a1CookieString: String, newA3Cookie: String?) {
        val a1 = ACookie.parser.parseAttribute(a1CookieString, "Max-Age")
        val a3 = if (newA3Cookie != null) {
            ACookie.parser.parseAttribute(newA3Cookie, "Max-Age")
        } else {
            null
        }

        val cookie = ACookie(a1, a3)
        AcookieLog.log(tag, "Saving A Cookie of account: $PREF_PROMOTED_ACCOUNT. Cookie: ${cookie.a1};${cookie.a3}")
        // The promoted slot always gets the newest saved cookie of any account;
        // getPromotedCookieBlocking and promoteToV1 read it from there.
        writeCookie(PREF_PROMOTED_ACCOUNT, cookie)
        cookieCache[normalizeGuid(account)] = cookie
        writeCookie(normalizeGuid(account), cookie)
        AcookieLog.log(tag, "Saving A Cookie of account: ${normalizeGuid(account)}. Cookie: ${cookie.a1}; ${cookie.a3}")
        // Only the current account's cookie feeds the domain and set caches, observers and the
        // device slot, so saves for other accounts stop after their own slot.
        if (normalizeGuid(account) == currentAccount) {
            if (newA3Cookie == null) {
                AcookieLog.log(tag, "A3 cookie is null for current account, we need to remove " +
                        "any existing A3 cookie in Webkit's CookieManager")
                val cm = getCookieManager()
                // A missing A3 clears A3 in the WebView store for each configured domain; flush
                // persists that change.
                topLevelDomains.forEach {
                    clearWebkitCookie(cm, "A3", it)
                }
                cm.flush()
            }
            notifyCookieChanged(cookie)

            // if device cookie is obsolete, we need to update it
            if (currentAccount != DEFAULT_ACCOUNT) {
                cookieCache[DEFAULT_ACCOUNT] = cookie
                writeCookie(DEFAULT_ACCOUNT, cookie)
                AcookieLog.log(tag, "Sync device cookie with current account: $currentAccount")
                AcookieLog.log(tag, "Saving A Cookie of account: $DEFAULT_ACCOUNT. Cookie: ${cookie.a1}; ${cookie.a3}")
            }

            // The per-domain and set caches were derived from the old cookie and are rebuilt on
            // next use.
            clearCaches()
        }
    }

    @VisibleForTesting
    fun clearWebkitCookie(cookieManager: CookieManager, cookieName: String, domain: String) {
        // The URL is derived from the domain over https, matching the Secure attribute in the
        // clearing string.
        cookieManager.setCookie("https://$domain", buildClearCookieString(cookieName, domain))
    }

    @Synchronized
    fun setCurrentAccount(accountGuid: String?) {
        val guid = normalizeGuid(accountGuid)
        // Re-selecting the active account does nothing: no notification, no cache reset.
        if (guid != currentAccount) {
            AcookieLog.log(tag, "Current account changed. Before: $currentAccount." +
                    " After: $guid")
            // The lookup uses the new guid explicitly, because currentAccount still holds the old
            // one until the end.
            val cookie = getCookieCached(guid)
            // Switching to the device account itself needs no mirroring.
            if (guid != DEFAULT_ACCOUNT && cookie != null) {
                AcookieLog.log(tag, "Sync device cookie with current account: $guid")
                AcookieLog.log(tag, "Save A Cookie of account: $DEFAULT_ACCOUNT. " +
                        "Cookie: ${cookie.a1}; ${cookie.a3}")
                cookieCache[DEFAULT_ACCOUNT] = cookie
                writeCookie(DEFAULT_ACCOUNT, cookie)
            }
            if (cookie != null) {
                notifyCookieChanged(cookie)
            } else {
                // With no cookie for the new account, requestCookie falls back to the device
                // cookie, generating one if needed, and observers are notified when it arrives.
                requestCookie(guid, object : CookieCallback {
                    override fun onACookieReady(aCookieData: ACookie) {
                        notifyCookieChanged(aCookieData)
                    }
                })
            }
            // Persist, reset the caches, then switch; all of it happens under the lock, so
            // synchronized readers never see the new account with stale caches.
            getDefaultPrefs()?.edit()?.putString(PREF_CURRENT_ACCOUNT, guid)?.apply()
            clearCaches()
            currentAccount = guid
        }
    }

    @Synchronized
    fun setTopLevelDomains(value: Set<String>) {
        // An empty set is ignored, so a config without domains keeps the old list; an equal set
        // keeps the caches.
        if (value.isNotEmpty() && value != topLevelDomains) {
            clearCaches()
            topLevelDomains = value
            getDefaultPrefs()?.edit()?.putStringSet(PREF_TOP_LEVEL_DOMAINS, value)?.apply()
        }
    }

    @Synchronized
    fun addObserver(observer: CookieObserver) {
        observers.add(observer)
    }

    @Synchronized
    fun removeCookie(guid: String) {
        // Only preferences are touched; cookieCache keeps any entry for this guid.
        getCookiePrefs()?.edit()?.remove(cookieKey(guid))?.apply()
    }

    @VisibleForTesting
    @Synchronized
    fun getDomainCookies(cookie: ACookie?): HashSet<ACookie> {
        val allDomainCookies = HashSet<ACookie>()
        // A null cookie gives an empty set. Otherwise each configured domain adds one pair built
        // from the segments whose Domain attribute matches it, so three domains give at most three
        // entries.
        cookie?.apply {
            val domainCookies1 = a1.splitCookieValues()
            val domainCookies3 = a3?.splitCookieValues()
            topLevelDomains.forEach { domain ->
                allDomainCookies.add(
                        ACookie(
                        ACookie.parser.findAttribute(domainCookies1, "Domain", domain),
                        domainCookies3?.let { ACookie.parser.findAttribute(it, "Domain", domain) })
                )
            }
        }
        return allDomainCookies
    }

    @VisibleForTesting
    fun generateNewCookie(generateBid: Boolean = false): ACookie {
        // Only A1 may carry a BID drawn from the context; A3 always uses a plain generator.
        val a1ValueGenerator: CookieValueGenerator =
                if (generateBid) {
                     CookieValueGenerator(bidProvider = contextRef.get(),
                            useBid = true)
        } else {
            CookieValueGenerator()
        }

        // Each fresh cookie clears the promotion flag, so promoteToV1 fires its events again for
        // it.
        getCookiePrefs()?.edit()?.putBoolean(PREF_ACOOKIE_PROMOTED_TO_V1, false)?.apply()
        val newA3Cookie = CookieValueGenerator()
        return ACookie(a1 = buildCookieString(A1, a1ValueGenerator),
                a3 = buildCookieString(A3, newA3Cookie))
            .also {
                AcookieLog.log(tag, "New V0 A Cookie with BID $generateBid generated: ${it.a1};" +
                        " ${it.a3}")
            }
    }

    @VisibleForTesting
    fun buildClearCookieString(name: String, domain: String): String =
        "$name=; Secure; Max-Age=3; Domain=$domain"

    /**
     * Example: "device" becomes "ACookieProvider_CookieData_device".
     */
    private fun cookieKey(guid: String): String = "$PREF_COOKIE_DATA_PREFIX$guid"

    /**
     * A null guid always maps to the device slot.
     */
    private fun normalizeGuid(guid: String?): String = guid ?: DEFAULT_ACCOUNT

    private fun String.splitCookieValues(): List<String> {
        val items = mutableListOf<String>()
        // Example: "A1=x; Domain=d; " gives ["A1=x", " Domain=d"]. Blank pieces are dropped, but
        // kept pieces are not trimmed.
        split(";").forEach { item ->
            if (item.trim().isNotEmpty()) {
                items.add(item)
            }
        }
        return items
    }

    private fun buildCookieString(name: String, valueGenerator: CookieValueGenerator): String {
        val value = StringBuilder("$name=${valueGenerator.toCookieValue()}")
        value.append("; Path=/; Domain=$BAKING_DOMAIN; Secure; HttpOnly")
        // A1 gets SameSite=Lax and A3 gets SameSite=None; any other name gets no SameSite
        // attribute.
        val sameSite = when (name) {
            A1 -> "Lax"
            A3 -> "None"
            else -> null
        }
        sameSite?.also {
            value.append("; SameSite=$it")
        }
        return value.toString()
    }

    @Synchronized
    fun getCurrentCookie(): ACookie {
        AcookieLog.log(tag, "Getting A Cookie for current account: $currentAccount")
        // Falls back to the cookie without BID, like getCookieForAccount.
        return getCookieForAccount(currentAccount)
    }

    fun requestCurrentCookie(callback: CookieCallback) {
        AcookieLog.log(tag, "Getting A Cookie for current account with callback: $currentAccount")
        // currentAccount is read without the lock, so an account switch running at the same time
        // may or may not be reflected.
        requestCookie(currentAccount, callback)
    }

    @Synchronized
    fun getCookieForDomainOrDefault(domain: String): ACookie? {
        // Used when the current account has no cookie or the domain matches no configured entry;
        // it is still null for unmatched domains.
        return getCookieForDomain(domain) ?: findCookieForDomain(getCookieWithoutBid(), domain)
    }

    fun requestCookieForDomain(domain: String, callback: CookieResultCallback?) {
        var aCookieData: ACookie?
        aCookieData = getCookieForDomain(domain)
        if (aCookieData != null) {
            // A cache hit answers on callbackExecutor. A miss answers on whichever thread
            // requestCookie uses, possibly with null for an unmatched domain.
            callbackExecutor.execute { callback?.onACookieReady(aCookieData) }
        } else {
            requestCurrentCookie(object : CookieCallback {
                override fun onACookieReady(cookieData: ACookie) {
                    aCookieData = findCookieForDomain(cookieData, domain)
                    callback?.onACookieReady(aCookieData)
                }
            })
        }
    }

    @Synchronized
    fun getCookieForUrl(url: String): ACookie? {
        try {
            var domain = URI(url).host ?: return null
            if (domain.startsWith("www.")) {
                domain = domain.substring(4)
            }
            return getCookieForDomainOrDefault(domain)
        } catch (ex: URISyntaxException) {
            AcookieLog.log(tag, "Syntax error for URL: $url")
        }
        return null
    }

    fun requestCookieForUrl(url: String, callback: CookieResultCallback?) {
        try {
            // A missing host and a syntax error both answer null on callbackExecutor, so the
            // callback is always invoked.
            var domain = URI(url).host ?: run {
                callbackExecutor.execute { callback?.onACookieReady(null) }
                return
            }
            if (domain.startsWith("www.")) {
                domain = domain.substring(4)
            }
            requestCookieForDomain(domain, callback)
        } catch (ex: URISyntaxException) {
            AcookieLog.log(tag, "Syntax error for URL: $url")
            callbackExecutor.execute { callback?.onACookieReady(null) }
        }
    }

    private fun findCookieForDomain(cookie: ACookie, domain: String): ACookie? {
        val parser: ACookie.Parser = ACookie.parser
        val domainCookies1 = cookie.a1.splitCookieValues()
        val domainCookies3 = cookie.a3?.splitCookieValues()
        topLevelDomains.forEach { topLevelDomain ->
            if (domain == topLevelDomain || domain.endsWith(".$topLevelDomain")) {
                return ACookie(
                    parser.findAttribute(domainCookies1, "Domain", topLevelDomain),
                    domainCookies3?.let { parser.findAttribute(it, "Domain", topLevelDomain) })
            }
        }
        return null
    }

    private fun clearCaches() {
        // cookieCache is kept; only values derived from the current cookie and domain list are
        // dropped.
        cookieSetCache.clear()
        domainCookieCache.clear()
    }

    companion object {
        // region for private constants
        private const val PREFS_DEFAULT = "acookie_provider_default"
        private const val PREFS_COOKIE_DATA = "acookie_provider_cookie_data"
        private const val PREF_CURRENT_ACCOUNT = "acookie_provider_current_account"
        private const val PREF_ACOOKIE_PROMOTED_TO_V1 = "ACookiePromotedToV1TempId"
        private const val PREF_TOP_LEVEL_DOMAINS = "acookie_provider_top_level_domains"
        private const val PREF_COOKIE_WITHOUT_BID = "acookie_without_bid"
        private const val PREF_COOKIE_DATA_PREFIX = "ACookieProvider_CookieData_"
        private val ONE_YEAR_SECONDS = TimeUnit.DAYS.toSeconds(365)
        /**
         * These executors are shared by every instance. The two single-thread ones keep
         * notifications and device-cookie generation in order. The five-thread pool may run
         * callbacks concurrently and out of order.
         */
        private val notifyExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        private val cookieExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        private val callbackExecutor: ExecutorService = Executors.newFixedThreadPool(5)

        /**
         * Default domain list, used until setTopLevelDomains saves another one.
         */
        private val TOP_LEVEL_DOMAINS = setOf(
            "yahoo.com",
            "yahoo.net",
            "yahoo.com.tw",
            "yahoo.com.hk",
            "aol.com",
            "leaguetv.com",
            "advertising.com",
            "247.vacations",
            "anyprice.com",
            "aol.ca",
            "aol.co.uk",
            "aol.de",
            "aol.fr",
            "aol.jp",
            "aolcdn.com",
            "aollistens.com",
            "aolsearch.com",
            "autos.parts",
            "autos24-7.com",
            "baby.guide",
            "cambio.com",
            "chowist.com",
            "citypedia.com",
            "compuserve.com",
            "couponbear.com",
            "dailyfinance.com",
            "diylife.com",
            "enow.com",
            "fashion.life",
            "fast.rentals",
            "find.furniture",
            "foodbegood.com",
            "furniture.deals",
            "gamer.site",
            "getnetscape.com",
            "glamorbank.com",
            "going.com",
            "golocal.guru",
            "greendaily.com",
            "health.zone",
            "health247.com",
            "homesessive.com",
            "housingwatch.com",
            "insurance24-7.com",
            "intoautos.com",
            "job-sift.com",
            "jsyk.com",
            "kitchepedia.com",
            "know-legal.com",
            "learn-247.com",
            "luxist.com",
            "money-a2z.com",
            "mydaily.com",
            "netdeals.com",
            "netfind.com",
            "netscape.com",
            "onebyaol.com",
            "pets.world",
            "see-it.live",
            "shopfone.com",
            "sport-king.com",
            "tech24.deals",
            "tech247.co",
            "thegifts.co",
            "think24-7.com",
            "viral.site",
            "when.com",
            "wow.com",
            "talktalk.co.uk",
            "tiscali.co.uk",
            "ryot.com",
            "fearuswomen.com",
            "ryotlab.com",
            "ryotstudio.co.uk",
            "autoblog.com",
            "buildseries.com",
            "builtbygirls.com",
            "engadget.com",
            "makers.com",
            "mapquest.com",
            "rivals.com",
            "techcrunch.com",
            "quatador.com",
        )

        private const val BAKING_DOMAIN = "yahoo.com"
        private const val A1 = "A1"
        private const val A3 = "A3"
        /**
         * Key of the device cookie slot; null guids map here.
         */
        private const val DEFAULT_ACCOUNT = "device"
        /**
         * Slot that holds the cookie most recently saved by saveCookie.
         */
        private const val PREF_PROMOTED_ACCOUNT = "last_promoted"
        private const val CONFIG_TOP_LEVEL_DOMAINS = "top_level_domains"
        // endregion

        @Volatile
        var instance: AcookieProvider? = null

        @JvmStatic
        fun getInstance(context: Context): AcookieProvider? {
            // Double-checked locking on the @Volatile field creates a single instance. The logger
            // is initialized inside the lock before that first creation.
            if (instance == null) {
                synchronized(AcookieProvider::class.java) {
                    AcookieLog.init(context)
                    if (instance == null) {
                        instance = AcookieProvider(context)
                    }
                }
            }
            return instance
        }
    }
}
