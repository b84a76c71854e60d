/*
 * Creates, checks and reads EC P-256 signing key pairs in the Android keystore by alias. Each call
 * opens and loads a new KeyStore instance, so the methods share no state.
 */
package dpop

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/**
 * EC P-256 signing key pairs kept in the Android keystore under an alias.
 */
object AgentKeyStore {
    private const val PROVIDER = "AndroidKeyStore"

    fun hasKeyPair(alias: String): Boolean {
        return keyStore().containsAlias(alias)
    }

    fun generateKeyPair(alias: String) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        // The generated pair is stored in the keystore under the alias, so the returned pair is
        // not kept.
        generator.generateKeyPair()
    }

    fun getEntry(alias: String): KeyStore.PrivateKeyEntry {
        // getEntry returns null for an unknown alias, and the cast then throws. A missing alias
        // fails here rather than returning null.
        return keyStore().getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
}
