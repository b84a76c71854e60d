/*
 * Told a CookieEvent along with the A cookies, which may be null.
 */
package acookie

interface CookieEventListener {
    fun onCookieEvent(event: CookieEvent, cookieData: ACookie?)
}
