/*
 * Reads partner values from the secure settings under names built from a prefix and the encrypted
 * key, and decrypts any value found.
 */
package app.partner

import android.content.Context
import android.provider.Settings

internal class PartnerSettings {

    companion object {
        private var encryptor: AndroidIdCipher? = null

        fun getSetting(context: Context, prefix: String, key: String): String? {
            // Created once from the first caller's context and reused afterwards.
            if (encryptor == null) encryptor = AndroidIdCipher(context)
            return Settings.Secure.getString(
                context.contentResolver,
                "com.yahoo.applications." + prefix + encryptor?.encrypt(key)
            )?.let { encryptor?.decrypt(it) }
        }
    }
}
