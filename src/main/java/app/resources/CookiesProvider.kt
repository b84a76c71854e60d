/*
 * Supplies HTTP cookies; PodcastSdk treats a null result as an empty list.
 */
package app.resources

import java.net.HttpCookie

interface CookiesProvider {
    fun getCookies(): List<HttpCookie>?
}
