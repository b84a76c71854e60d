package app.extensions

import com.quatador.mobile.platform.phoenix.core.a2_2
import com.yahoo.mobile.client.share.logging.Log
import java.util.IllegalFormatException

/**
 * Builds the Y/T cookie header from the account's cookies, or null if it cannot be formatted.
 */
val a2_2.cookieHeader: String?
    get() = formatCookies("Y=%s;T=%s;", "Y", "T")

/**
 * Names without a cookie are skipped. A missing name leaves too few arguments, the format throws,
 * and null is returned.
 */
private fun a2_2.formatCookies(format: String, vararg names: String): String? {
    val values = names
        .mapNotNull { key -> cookies.find { it.name == key }?.value }
    return try {
        String.format(format, *values.toTypedArray())
    } catch (e: IllegalFormatException) {
        Log.k("IAccountExtensions", e)
        null
    }
}
