/*
 * Enumerates settings actions; LOGOUT is the only constant declared.
 */
package app.settings.compose

enum class SettingsAction {
    LOGOUT
}
