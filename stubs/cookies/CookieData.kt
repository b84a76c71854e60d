// Stand-in for the device cookie library (package cookies), which no registry serves. Only the
// members that the sign-in SDK reads.
package cookies

import java.net.HttpCookie

/** The device's browser cookie and its auth cookie; the stand-in has neither. */
class CookieData(@JvmField val cookie: HttpCookie?, @JvmField val authCookie: HttpCookie?)
