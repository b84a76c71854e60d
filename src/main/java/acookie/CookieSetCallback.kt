/*
 * Receives a set of ACookie values in one call; it may be empty.
 */
package acookie

interface CookieSetCallback {
    fun onCookieSetReady(cookies: Set<ACookie>)
}
