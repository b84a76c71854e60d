package acookie

import java.net.HttpCookie
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The A cookies of one account as Set-Cookie strings: [a1] always, [a3] when there is one, for
 * example "A1=<value>; Path=/; Domain=yahoo.com; Secure; HttpOnly; SameSite=Lax".
 */
data class ACookie(val a1: String, val a3: String?) {
    val a1Cookie: HttpCookie get() = HttpCookie.parse(a1)[0]

    val a3Cookie: HttpCookie? get() = a3?.let { HttpCookie.parse(it)[0] }

    val a1Value: String get() = a1Cookie.value

    val a3Value: String? get() = a3Cookie?.value

    /**
     * The form kept in preferences; [Parser.fromSet] tells the two strings apart by their names.
     */
    fun toStringSet(): Set<String> = setOfNotNull(a1, a3)

    class Parser {
        fun fromSet(cookies: Set<String>): ACookie? {
            val a1 = cookies.find { it.startsWith("A1=") } ?: return null
            return ACookie(a1, cookies.find { it.startsWith("A3=") })
        }

        /**
         * Turns the relative [name] attribute (seconds, as in Max-Age) into an absolute Expires, so a
         * stored cookie keeps the expiry the server gave it when it is set again later.
         */
        fun parseAttribute(cookie: String, name: String): String {
            val parts = cookie.split(";")
            val seconds = parts.firstNotNullOfOrNull { attributeValue(it, name) }?.trim()?.toLongOrNull() ?: return cookie
            val expires = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.format(Date(System.currentTimeMillis() + seconds * 1000))
            return parts.filter { attributeValue(it, name) == null }.joinToString(";") + "; Expires=$expires"
        }

        /**
         * Gives the cookie of [parts] with its [name] attribute set to [value], for example its
         * Domain set to one top-level domain.
         */
        fun findAttribute(parts: List<String>, name: String, value: String): String {
            return parts.filter { attributeValue(it, name) == null }.joinToString(";") + "; $name=$value"
        }

        private fun attributeValue(part: String, name: String): String? {
            val pair = part.trim().split("=", limit = 2)
            return if (pair[0].equals(name, ignoreCase = true)) pair.getOrElse(1) { "" } else null
        }
    }

    companion object {
        val parser = Parser()
    }
}
