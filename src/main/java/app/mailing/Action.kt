/*
 * Enumerates the two action kinds, Migration and SendMail.
 */
package app.mailing

enum class Action {
    Migration,
    SendMail
}
