/*
 * Receives one account's A cookies; unlike CookieResultCallback, never null.
 */
package acookie

interface CookieCallback {
    fun onACookieReady(cookieData: ACookie)
}
