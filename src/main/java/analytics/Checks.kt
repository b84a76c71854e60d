/*
 * Argument-checking helpers whose failures either throw or go to the no-op report().
 */
package analytics

import androidx.annotation.RestrictTo

object Checks {
    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun isNotEmpty(s: String?): Boolean {
        // Blank includes whitespace-only strings, so "  " returns false.
        val isNotEmpty: Boolean

        // Null and blank strings both fail. The failure goes to report(), whose body is
        // empty, so the caller only sees false.
        if (s == null || s.isBlank()) {
            report(IllegalArgumentException("The given value cannot be null or empty"))
            isNotEmpty = false
        } else {
            isNotEmpty = true
        }

        return isNotEmpty
    }

    object ObjectUtils {
        private val TAG = ObjectUtils::class.java.simpleName

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun <T> requireNonNull(obj: T?, message: Any?): T {
            if (obj == null) {
                val messageStr = message?.toString() ?: "null"
                throw NullPointerException(messageStr)
            }

            return obj
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun <T> firstNonNull(o: T?, o2: T): T {
            return o ?: o2
        }

    }

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun report(e: RuntimeException) {
    }
}
