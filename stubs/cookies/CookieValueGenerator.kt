// Stand-in for the device cookie library (package cookies), which no registry serves. Only the
// members that the sign-in SDK calls.
package cookies

import android.content.Context

/**
 * Keeps the device's cookie data. The stand-in talks to no cookie server, so the data holds no
 * cookie and an update only calls back.
 */
class CookieValueGenerator private constructor() {
    private val cookieData = CookieData(null, null)

    fun getCookieData(): CookieData = cookieData

    fun update(callback: Runnable?) {
        callback?.run()
    }

    companion object {
        private val instance = CookieValueGenerator()

        @JvmStatic
        fun getInstance(context: Context): CookieValueGenerator = instance
    }
}
