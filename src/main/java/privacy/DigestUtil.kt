/*
 * Hashes the text's bytes, encoded in the platform default charset, with SHA-256 and returns the
 * digest as URL-safe Base64 on one line with no padding. getDigest returns null, not an exception,
 * when the algorithm cannot be loaded.
 */
package privacy

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest

object DigestUtil {
    @JvmStatic
    fun sha256Base64(text: String): String {
        val digest = getDigest("SHA-256")
        digest?.update(text.toByteArray(Charset.defaultCharset()))
        // A SHA-256 digest is 32 bytes, and 32 bytes encode to 43 Base64 characters once the
        // padding is dropped.
        return Base64.encodeToString(digest?.digest(),
                                    Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )
    }

    @JvmStatic
    fun getDigest(algorithm: String?): MessageDigest? {
        return try {
            MessageDigest.getInstance(algorithm)
        } catch (e: Exception) {
            null
        }
    }
}
