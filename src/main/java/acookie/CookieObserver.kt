/*
 * Callback for changed A cookies; the ACookie it receives is never null.
 */
package acookie

interface CookieObserver {
    fun onCookieChanged(cookieData: ACookie)
}
