package app.extensions

import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import com.yahoo.mobile.client.share.logging.Log
import java.util.IllegalFormatException

/**
 * Builds the Y/T cookie header from the account's cookies, or null if it cannot be formatted.
 */
val PhoenixAccount.cookieHeader: String?
    get() = formatCookies("Y=%s;T=%s;", "Y", "T")

/**
 * Names without a cookie are skipped. A missing name leaves too few arguments, the format throws,
 * and null is returned.
 */
private fun PhoenixAccount.formatCookies(format: String, vararg names: String): String? {
    val values = names
        .mapNotNull { key -> cookies.find { it.name == key }?.value }
    return try {
        String.format(format, *values.toTypedArray())
    } catch (e: IllegalFormatException) {
        Log.info("IAccountExtensions", e)
        null
    }
}
