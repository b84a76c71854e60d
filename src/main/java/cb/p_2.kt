/*
 * Four visibility levels, reported as nullable by b_2.visibility.
 */
package cb

public enum class p_2 {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE,
}
