/*
 * Sealed result of Shadowfax requests. Success wraps a value, and Fail holds the request error
 * code and an optional message. Both classes hand-write equals, hashCode and toString with
 * data-class semantics, so two Fail values with the same code and message compare equal.
 */
package app.debug.push

sealed class Result<T> {
    class Success<T>(val result: T): Result<T>() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Success<*>) return false
            if (result != other.result) return false
            return true
        }
        /**
         * A null result hashes to 0.
         */
        override fun hashCode(): Int = result?.hashCode() ?: 0
        override fun toString(): String = "Success(result=$result)"
    }
    class Fail<T>(val requestErrorCode: Int, val errorMessage: String?) : Result<T>() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Fail<*>) return false
            if (requestErrorCode != other.requestErrorCode) return false
            if (errorMessage != other.errorMessage) return false
            return true
        }
        override fun hashCode(): Int {
            var result = requestErrorCode.hashCode()
            // For example, code 3 with a null message gives 31 * 3 + 0 = 93.
            result = 31 * result + (errorMessage?.hashCode() ?: 0)
            return result
        }
        override fun toString(): String =
                "Fail(requestErrorCode=$requestErrorCode, errorMessage=$errorMessage)"
    }
}
