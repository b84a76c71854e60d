/*
 * Encrypts and decrypts strings with AES under a 128-bit key derived from the device's Android ID,
 * turning ciphertext into lowercase hex and back. The constructor builds both ciphers once and
 * both methods reuse them. Each method returns its input unchanged when anything fails, including
 * when the ciphers were never created.
 */
package app.partner

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.yahoo.mobile.client.share.logging.Log
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * An AES/CBC/PKCS5Padding cipher keyed with the Android ID of the device, for the data stored in
 * the Secure Settings.
 *
 * We need a 128 bits AES encryption key so we double the length of the Android Id (which is 64
 * bits long encoded in a hex String).
 */
@SuppressLint("HardwareIds")
internal class AndroidIdCipher(context: Context) {

    /**
     * Left uninitialized if the constructor's try block fails; later use then throws inside
     * encrypt or decrypt, where the exception is caught.
     */
    private lateinit var cipherEncrypt: Cipher
    private lateinit var cipherDecrypt: Cipher

    init {
        val resolver = context.contentResolver
        val androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
        // A 16-digit hex ID doubled gives 32 hex digits, which hexToBytes packs into 16 bytes, the
        // 128-bit key.
        val hexDuplicatedAndroidId = androidId + androidId
        val key = hexToBytes(hexDuplicatedAndroidId)
        val aesKey = SecretKeySpec(key, "AES")
        try {
            cipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipherEncrypt.init(Cipher.ENCRYPT_MODE, aesKey, cipherEncrypt.parameters)
            cipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipherDecrypt.init(Cipher.DECRYPT_MODE, aesKey)
        } catch (e: Exception) {
            // We don't need to handle the exception. Just not encrypt/decrypt the data.
            Log.warn(TAG, "Can not create the encryption objects")
        }
    }

    fun encrypt(input: String?): String? {
        var encrypted = input
        try {
            // The result is the ciphertext as hex, two characters per byte; on failure the plain
            // input is returned as is.
            encrypted = bytesToHex(cipherEncrypt.doFinal(input?.toByteArray(Charset.forName("UTF-8"))))
        } catch (ignored: Exception) {
            Log.warn(TAG, "Can not encrypt the data")
        }

        return encrypted
    }

    fun decrypt(input: String?): String? {
        // A null input yields null after a warning, and the block below is skipped.
        var decrypted = input ?: run {
            Log.warn(TAG, "Can not decrypt the data")
            null
        }

        input?.let {
            try {
                // Expects the hex produced by encrypt; if decryption fails, the hex input itself
                // is returned.
                decrypted = String(cipherDecrypt.doFinal(hexToBytes(it)), Charset.forName("UTF-8"))
            } catch (ignored: Exception) {
                Log.warn(TAG, "Can not decrypt the data")
            }

        }

        return decrypted
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Two hex digits make one byte, so an odd trailing digit is dropped; for example "3f"
        // gives 3 shl 4 or 15, which is 63.
        val bytes = ByteArray(hex.length shr 1)
        for (i in bytes.indices) {
            bytes[i] = (hexDigitValue(hex[2 * i].toInt()) shl 4 or hexDigitValue(hex[2 * i + 1].toInt())).toByte()
        }

        return bytes
    }

    private fun hexDigitValue(character: Int): Int {
        // Case-insensitive; any other character maps to -1.
        return when (character) {
            in '0'.toInt()..'9'.toInt() -> character - '0'.toInt()
            in 'a'.toInt()..'f'.toInt() -> 10 + (character - 'a'.toInt())
            in 'A'.toInt()..'F'.toInt() -> 10 + (character - 'A'.toInt())
            else -> -1
        }
    }

    private fun bytesToHex(inputBytes: ByteArray, startIndex: Int = 0, length: Int = inputBytes.size): String {
        val hexChars = CharArray(2 * length)
        var hexCharIndex = 0
        for (i in startIndex until length + startIndex) {
            // High nibble first: byte 0xA7 is -89 as an Int, masked to 167 and shifted to 10 for
            // 'a', and its low nibble 7 gives '7'.
            hexChars[hexCharIndex++] = HEX_DIGITS[inputBytes[i].toInt() and 0xff shr 4 and 0x0F]
            hexChars[hexCharIndex++] = HEX_DIGITS[inputBytes[i].toInt() and 0x0F]
        }

        return String(hexChars)
    }

    companion object {

        private val TAG = AndroidIdCipher::class.simpleName
        private val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    }
}
