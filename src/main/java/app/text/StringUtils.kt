/*
 * String checks that accept null, exposed statically for Java callers.
 */
package app.text

object StringUtils {
    @JvmStatic
    fun isBlank(value: String?): Boolean = value.isNullOrBlank()

    @JvmStatic
    fun equals(a: String?, b: String?, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
}
