package acookie

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Makes the value of a new A cookie: random bytes, led by the device's browser id (bid) when
 * [useBid] is set. The bid is generated once and kept in the preferences of [bidProvider].
 */
class CookieValueGenerator(private val bidProvider: Context? = null, private val useBid: Boolean = false) {
    fun toCookieValue(): String {
        val bid = if (useBid) bidProvider?.let { getBid(it) } else null
        return if (bid != null) "$bid.${randomToken()}" else randomToken()
    }

    private fun getBid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_BID, Context.MODE_PRIVATE)
        return prefs.getString(PREF_BID, null) ?: randomToken().also {
            prefs.edit().putString(PREF_BID, it).apply()
        }
    }

    private fun randomToken(): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        private const val PREFS_BID = "acookie_bid"
        private const val PREF_BID = "bid"
        private val random = SecureRandom()
    }
}
