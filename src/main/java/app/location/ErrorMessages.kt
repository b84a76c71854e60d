/*
 * Returns an exception's message, or null when either the exception or its message is null.
 */
package app.location

object ErrorMessages {

    fun exceptionMessage(e: Exception?): String? {
        return e?.message
    }
}
