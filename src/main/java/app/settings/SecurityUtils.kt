/*
 * Static helpers for blocking screen capture, a seeded numeric hash and the app's signing
 * certificate fingerprint. The fingerprint is the SHA-1 of the first signer certificate, read from
 * signing info on API 28 and later or from the older signatures field, then encoded as lowercase
 * hex.
 */
package app.settings

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.Window
import com.google.common.io.BaseEncoding
import java.security.MessageDigest

class SecurityUtils {
    companion object HELPERS {
        fun enableSecureFlag(window: Window) {
            // WindowManager.LayoutParams.FLAG_SECURE
            window.addFlags(8192)
        }

        /**
         * Scales value to thousandths and rounds, multiplies by the rounded factor, then XORs with
         * the app seed; e.g. 1.25 and 2.6 give 1250 × 3 = 3750 before the XOR. Long multiplication
         * wraps silently on overflow.
         */
        fun combineHash(value: Double, factor: Double): Long {
            val combined: Long =
                AppSettings.seed() xor (Math.round(value * 1000) * Math.round(factor))
            return combined
        }

        /**
         * Returns null after printing the stack trace when lookup or hashing throws, e.g. for an
         * unknown package name; otherwise 40 hex characters.
         */
        fun getSignatureHashString(packageManager: PackageManager, packageName: String): String? {
            var result: String? = null
            try {
                val signature: ByteArray = getSignatureSha1Bytes(packageManager, packageName)
                result = BaseEncoding.base16().lowerCase().encode(signature)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        private fun getSignatureSha1Bytes(packageManager: PackageManager, packageName: String): ByteArray {
            val digest: MessageDigest = MessageDigest.getInstance("SHA1")
            var result: ByteArray
            if (Build.VERSION.SDK_INT >= 28) {
                // PackageManager.GET_SIGNING_CERTIFICATES
                val signingInfo = packageManager.getPackageInfo(packageName, 134217728).signingInfo
                result = digest.digest(signingInfo.getApkContentsSigners()[0].toByteArray())
            } else {
                // PackageManager.GET_SIGNATURES
                val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 64)
                result = digest.digest(packageInfo.signatures[0].toByteArray())
            }
            return result
        }
    }
}
