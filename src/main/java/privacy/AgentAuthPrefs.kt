/*
 * Keeps an access token, its expiry value, its last refresh time and a DPoP token in an encrypted
 * SharedPreferences file behind a lazily created singleton. Each public companion function fetches
 * the singleton with getInstance and goes through the private get/put helpers to the instance's
 * read and write methods. Construction opens the encrypted file. On failure it wipes the file and
 * retries once. If that also fails, prefs stays null, so reads return defaults or null and writes
 * do nothing.
 */
package privacy

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class AgentAuthPrefs private constructor(context: Context) {
    /**
     * Null only when both creation attempts in init failed, which is why every read and write
     * checks it first.
     */
    private val prefs: SharedPreferences?

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        // Gets the alias of the AES-256-GCM master key in the Android keystore, creating the key
        // on first use.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        return EncryptedSharedPreferences.create(
            "com_quatador_mobile_agent_auth_shared_prefs", masterKeyAlias, context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    init {
        var sharedPrefs: SharedPreferences? = null
        try {
            sharedPrefs = createEncryptedPrefs(context)
        } catch (e: Exception) {
            try {
                val rawPrefs = context.getSharedPreferences(
                    "com_quatador_mobile_agent_auth_shared_prefs", Context.MODE_PRIVATE
                )
                // Wipes the plain file of the same name with a synchronous commit before the
                // retry, so any stored tokens are lost on this path.
                rawPrefs.edit().clear().commit()
                sharedPrefs = createEncryptedPrefs(context)
            } catch (e1: Exception) {
                // On the second failure the error is logged and prefs stays null.
                val logEntry = PrivacyLogger.newBuilder().withErrorMessage(e1.toString())
                logEntry.send(context, "privacy_encrypted_sharedprefs_create_failure")
            }
        }
        prefs = sharedPrefs
    }

    private fun SharedPreferences.put(func: SharedPreferences.Editor.() -> Unit) {
        // The first apply runs func on the editor, and the second is Editor.apply, which writes
        // asynchronously. Each call therefore makes its own separate edit.
        this.edit()?.apply(func)?.apply()
    }

    private fun readLong(key: String, defaultValue: Long): Long {
        return if (prefs != null) prefs.getLongOrDefault(key, defaultValue) else defaultValue
    }
    private fun readString(key: String, defaultValue: String): String? {
        // Returns null only when prefs is null; otherwise the result comes from
        // getStringOrDefault.
        return prefs?.let { it.getStringOrDefault(key, defaultValue) }
    }
    private fun writeLong(key: String, value: Long) {
        prefs?.put { putLong(key, value) }
    }
    private fun writeString(key: String, value: String) {
        prefs?.put { putString(key, value) }
    }


    companion object {
        @Volatile
        private var instance: AgentAuthPrefs? = null
        private fun getLong(prefs: AgentAuthPrefs, key: String, defaultValue: Long): Long {
            return prefs.readLong(key, defaultValue)
        }

        private fun putLong(prefs: AgentAuthPrefs, key: String, value: Long) {
            prefs.writeLong(key, value)
        }

        private fun getString(prefs: AgentAuthPrefs, key: String, defaultValue: String): String? {
            return prefs.readString(key, defaultValue)
        }

        private fun putString(prefs: AgentAuthPrefs, key: String, value: String) {
            prefs.writeString(key, value)
        }

        /**
         * This is double-checked locking. The volatile read skips the lock once the instance
         * exists, and the second check inside synchronized stops two threads from each creating
         * one. Only the context from the first call is used; later contexts are ignored.
         */
        @VisibleForTesting
        fun getInstance(context: Context): AgentAuthPrefs {
            var result = instance
            if (result != null) {
                return result
            }
            synchronized(this) {
                result = instance
                if (result != null) {
                    return result!!
                }
                instance = AgentAuthPrefs(context)
                return instance!!
            }
        }
        fun getAccessToken(context: Context): String? {
            return getString(
                getInstance(context),
                "dpop_access_token",
                ""
            )
        }

        fun getAccessTokenExpiryTime(context: Context): Long {
            return getLong(
                getInstance(context),
                "access_token_expiry_time_in_seconds",
                0L
            )
        }

        fun getAccessTokenLastRefreshTime(context: Context): Long {
            return getLong(
                getInstance(context),
                "access_token_last_refresh_time",
                0L
            )
        }

        fun getDpopToken(context: Context): String? {
            return getString(
                getInstance(context),
                "dpop_token",
                ""
            )
        }

        fun saveAccessToken(
            context:Context,
            accessToken: String,
            expiryTimeInMs: Long
        ) {
            // The three values go in three separate asynchronous edits, so they are not written
            // atomically. The refresh time is stored in epoch milliseconds.
            val prefs = getInstance(context)
            putString(prefs, "dpop_access_token", accessToken)
            putLong(prefs, "access_token_expiry_time_in_seconds", expiryTimeInMs)
            putLong(prefs, "access_token_last_refresh_time", System.currentTimeMillis())
        }

        fun saveDpopToken(
            context:Context,
            dpopToken: String
        ) {
            putString(
                getInstance(context),
                "dpop_token",
                dpopToken
            )
        }
    }
}
