package app.settings.compose

import app.settings.SettingsHelper

/**
 * Sealed and file-private, so only this file can create or match these states.
 */
private sealed class LanguageDownloadState {
    object DownloadNone : LanguageDownloadState()
    data class DownloadRetry(val targetLocale: SettingsHelper.AppLocale) : LanguageDownloadState()
}
