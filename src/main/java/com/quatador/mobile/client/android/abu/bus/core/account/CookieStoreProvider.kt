/*
 * Keeps an in-memory map of cookies from the ACookie provider and builds an HTTP Cookie header
 * from it, prefixed by the active account's cookie header. The map is filled by a one-shot request
 * callback and a change observer, both registered on first use of the object. Building a header
 * first refreshes account cookies when the account manager asks for it. Separately, account
 * cookies are written into the WebView CookieManager and yahoo.com cookies are expired there, with
 * flushes run on the IO dispatcher.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import acookie.ACookie
import acookie.CookieCallback
import acookie.AcookieProvider
import acookie.CookieObserver
import app.context.ContextHolder
import app.theme.ThemeAccessor
import app.extensions.cookieHeader
import app.extensions.launchSafely
import com.yahoo.mobile.client.share.logging.Log
import java.net.HttpCookie
import java.util.concurrent.ConcurrentHashMap
import android.content.Context
import android.webkit.CookieManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object CookieStoreProvider {
    /**
     * The !! makes first access to this object throw if the provider lookup returns null.
     */
    private val cookieStore = AcookieProvider.getInstance(ContextHolder.context)!!

    class CookieReadyListener : CookieCallback {
        override fun onACookieReady(aCookieData: ACookie) {
            storeCookie(aCookieData)
        }
    }
    init {
        registerListener()
        cookieStore.addObserver(object : CookieObserver {
            override fun onCookieChanged(aCookieData: ACookie) {
                storeCookie(aCookieData)
            }
        })
    }

    private val cookies = ConcurrentHashMap<String, HttpCookie>()

    /**
     * Expires all yahoo.com cookies in the WebView CookieManager.
     */
    private fun expireYahooCookies() {
        val cookieManager = getCookieManager() ?: return
        // The text before '=' in each ';'-separated entry is taken as a name and overwritten with
        // an already-expired cookie on the same URL, so the WebView drops it.
        cookieManager.getCookie(buildHttpsUrl("yahoo.com"))?.split(";")?.let { parts ->
            parts.forEach { cookie ->
                val name = cookie.split("=").firstOrNull() ?: return@forEach
                val expiredCookie = buildExpiredCookie(name)
                cookieManager.setCookie(buildHttpsUrl("yahoo.com"), expiredCookie)
            }
            flushAsync(cookieManager)
        }
    }


    /**
     * Builds a cookie with an expiration date in the past to delete it
     */
    private fun buildExpiredCookie(name: String): String {
        return "$name=; Expires=Thu, 01-Jan-1970 00:00:01 GMT; Path=/; Domain=yahoo.com"
    }

    private fun flushAsync(cookieManager: CookieManager) {
        // Flushing persists the cookie changes; running it on the IO dispatcher keeps callers from
        // blocking.
        GlobalScope.launchSafely {
            withContext(ThemeAccessor.getIoDispatcher()) {
                cookieManager.flush()
            }
        }
    }

    /**
     * A copy, so the header is built from a fixed snapshot while the concurrent map may still
     * change.
     */
    private fun getCookieMap(): Map<String, HttpCookie> = cookies.toMap()

    private fun getCookieManager(): CookieManager? {
        // Any exception while obtaining the manager is logged and becomes null, so callers skip
        // their WebView work.
        return try {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
            }
        } catch (e: Exception) {
            Log.error(TAG, "setWebViewCookies failed: ${Log.getStackTraceText(e)}")
            null
        }
    }

    private fun buildHttpsUrl(domain: String): String = "https://$domain"

    private fun storeCookie(aCookieData: ACookie) {
        val cookie = aCookieData.a1Cookie
        val secondaryCookie = aCookieData.a3Cookie;
        cookies[cookie.name] = cookie
        // Without a secondary cookie the "A3" entry is removed, so a stale value is not sent in
        // later headers.
        if (secondaryCookie != null) {
            cookies[secondaryCookie.name] = secondaryCookie
        } else {
            cookies.remove("A3")
        }
    }

    private fun registerListener() {
        cookieStore.requestCurrentCookie(CookieReadyListener())
    }

    fun interface ErrorCallback {
        fun onError(e: Exception)
    }

    fun refreshCookies(callback: ErrorCallback?) {
        val accountManager = PhoenixAccountManager.getInstance(ContextHolder.context)
        if (accountManager.needsCookieRefresh()) {
            try {
                // Blocks the calling thread until the refresh finishes; failures go to the
                // callback, or are dropped when it is null.
                runBlocking {
                    PhoenixAccountManager.getInstance(ContextHolder.context).refreshCookies()
                }
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    fun getCookieHeader(callback: ErrorCallback? = null): String {
        refreshCookies(callback)
        val context = ContextHolder.context
        val activeAccount = PhoenixAccountManager.getInstance(context).getActiveAccount(context)
        val sidCookie = activeAccount?.cookieHeader ?: ""
        // Example: entries A1=x and A3=y with account header H give H followed by "A1=x;A3=y;" in
        // map order; an empty map makes ifEmpty yield null, so only H is returned.
        val other = getCookieMap().map { (key, value) -> "${key}=${value.value}" }.joinToString(";").ifEmpty { null }
        return "$sidCookie${other?.let { "$it;" } ?: ""}"
    }

    fun init() {
        registerListener()
    }

    fun syncAndRegister() {
        expireYahooCookies()
        registerListener()
    }

    fun loadCookiesFromAccount(context: Context) {
        val cookieManager = getCookieManager() ?: return
        // Each account cookie is set using its own domain as the URL; the flush runs even when
        // there is no active account.
        PhoenixAccountManager.getInstance(context).getActiveAccount(context)?.cookies?.forEach { cookie ->
            cookieManager.setCookie(cookie.domain, cookie.toString())
        }
        flushAsync(cookieManager)
    }

    private const val TAG = "CookieStoreProvider"
}
