/*
 * Tracks one database update as a state flow that moves from Idle to Downloading to
 * DownloadComplete, which holds the target locale and a success flag. reset and dismiss both
 * return the state to Idle.
 */
package usecase

import android.content.Context
import app.settings.SettingsHelper
import databaseupdate.DatabaseUpdateUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DatabaseDownloader(
    private val databaseUpdateUseCase: DatabaseUpdateUseCase = DatabaseUpdateUseCase(),
) {
    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = _state.asStateFlow()

    fun reset() {
        _state.value = DownloadState.Idle
    }

    suspend fun startDownload(
        context: Context,
        targetLocale: SettingsHelper.AppLocale,
    ) {
        try {
            _state.value = DownloadState.Downloading
            val result = databaseUpdateUseCase.update(context, targetLocale)
            // A failed result still ends as DownloadComplete, with isSuccess set to false.
            _state.value = DownloadState.DownloadComplete(targetLocale, result.isSuccess)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates, which leaves the state at
            // Downloading.
            throw e
        } catch (_: Exception) {
            // If reset or dismiss set the state to Idle before update threw, the state stays Idle,
            // and every other state becomes a failed DownloadComplete.
            when (_state.value) {
                is DownloadState.Idle -> {}
                is DownloadState.Downloading,
                is DownloadState.DownloadComplete,
                -> {
                    _state.value = DownloadState.DownloadComplete(targetLocale, false)
                }
            }
        }
    }

    fun dismiss() {
        _state.value = DownloadState.Idle
    }

    /**
     * Sealed, so the when above covers all three states without an else branch.
     */
    sealed class DownloadState {
        object Idle : DownloadState()

        object Downloading : DownloadState()

        data class DownloadComplete(
            val targetLocale: SettingsHelper.AppLocale,
            val isSuccess: Boolean,
        ) : DownloadState()
    }
}
