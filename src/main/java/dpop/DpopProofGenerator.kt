package dpop

import android.net.Uri
import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.UUID
import org.json.JSONObject

/**
 * Builds DPoP proofs (RFC 9449): ES256-signed JWTs made with a key pair of [AgentKeyStore].
 */
object DpopProofGenerator {

    /**
     * Proof for a request of [method] to [uri]. With an [accessToken], its hash is bound into the
     * proof as "ath".
     */
    fun createProof(alias: String, method: String, uri: Uri, accessToken: String?): String {
        val entry = AgentKeyStore.getEntry(alias)
        val publicKey = entry.certificate.publicKey as ECPublicKey
        val jwk = JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", encode(toUnsigned(publicKey.w.affineX)))
            .put("y", encode(toUnsigned(publicKey.w.affineY)))
        val header = JSONObject().put("typ", "dpop+jwt").put("alg", "ES256").put("jwk", jwk)
        val payload = JSONObject()
            .put("jti", UUID.randomUUID().toString())
            .put("htm", method)
            .put("htu", uri.buildUpon().clearQuery().fragment(null).build().toString())
            .put("iat", System.currentTimeMillis() / 1000)
        if (accessToken != null) {
            payload.put("ath", encode(MessageDigest.getInstance("SHA-256").digest(accessToken.toByteArray())))
        }
        val signingInput = encode(header.toString().toByteArray()) + "." + encode(payload.toString().toByteArray())
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(entry.privateKey)
        signer.update(signingInput.toByteArray())
        return signingInput + "." + encode(derToJose(signer.sign()))
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * A coordinate as exactly 32 big-endian bytes.
     */
    private fun toUnsigned(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        val out = ByteArray(32)
        val length = minOf(bytes.size, 32)
        System.arraycopy(bytes, bytes.size - length, out, 32 - length, length)
        return out
    }

    /**
     * The keystore signs in ASN.1 DER (SEQUENCE of r and s); JWS wants r and s as 32 bytes each.
     */
    private fun derToJose(der: ByteArray): ByteArray {
        var offset = if (der[1].toInt() and 0x80 != 0) 3 else 2
        val rLength = der[offset + 1].toInt()
        val r = BigInteger(der.copyOfRange(offset + 2, offset + 2 + rLength))
        offset += 2 + rLength
        val sLength = der[offset + 1].toInt()
        val s = BigInteger(der.copyOfRange(offset + 2, offset + 2 + sLength))
        return toUnsigned(r) + toUnsigned(s)
    }
}
