/*
 * The cookie events passed to CookieEventListener; PROMOTE_V0_TO_V1 is the only one.
 */
package acookie

enum class CookieEvent {
    PROMOTE_V0_TO_V1,
}
