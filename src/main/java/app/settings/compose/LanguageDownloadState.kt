package app.settings.compose

import app.settings.SettingsHelper

/**
 * Sealed, so every state is declared here; the locale dialogs in this package create and match
 * them.
 */
internal sealed class LanguageDownloadState {
    object DownloadNone : LanguageDownloadState()
    data class DownloadRetry(val targetLocale: SettingsHelper.AppLocale) : LanguageDownloadState()
}
