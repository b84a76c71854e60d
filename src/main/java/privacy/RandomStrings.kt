/*
 * Builds 32-character tokens, each character drawn independently by SecureRandom from 62 letters
 * and digits, for about 190 bits of entropy.
 */
package privacy

import java.security.SecureRandom
import java.util.Random

object RandomStrings {
    private val random: Random = SecureRandom()

    private val ALPHANUMERIC =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray()

    @JvmStatic
    fun generateToken(): String {
        val chars = CharArray(32) { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.size)] }

        return String(chars)
    }
}
