package acookie

/**
 * Gets null when there is no cookie for the domain or URL asked for.
 */
interface CookieResultCallback {
    fun onACookieReady(cookieData: ACookie?)
}
