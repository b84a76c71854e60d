/*
 * Loads the remote migration status and exposes it as a StateFlow of UiState that starts at
 * Loading. Each uploadLocalIfUserLogin call resets the state to Loading, fetches through
 * MigrationRepository on the IO dispatcher, and publishes Loaded with either the fetched status or
 * a Failed status wrapping the exception. A coroutine exception handler also publishes Failed for
 * anything the try/catch misses, so the screen leaves the loader in those cases too.
 */
package favorites.migration

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.MigrationStatusApi
import app.theme.ThemeAccessor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MigrationViewModel(
    private val repository: MigrationRepository = MigrationRepository(),
) : ViewModel() {

    private val ioDispatcher = ThemeAccessor.getIoDispatcher()

    sealed class UiState {
        data object Loading : UiState()
        // Loaded is not a data class, so equality is by reference and StateFlow emits every new
        // Loaded even when its status equals the previous one.
        class Loaded(val status: MigrationStatusApi.MigrationStatus) : UiState()
    }

    private val mutableUiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    private val exceptionHandler: CoroutineExceptionHandler = UploadExceptionHandler()


    /**
     * Fetches the remote migration status and publishes it as [UiState.Loaded];
     * any failure is published as a failed status.
     */
    fun uploadLocalIfUserLogin(context: Context) {
        viewModelScope.launch(exceptionHandler) {
            // Resetting to Loading lets a repeated call show the loader again before the new
            // result arrives.
            mutableUiState.value = UiState.Loading
            val result = try {
                val remote = withContext(ioDispatcher) {
                    repository.getRemoteStatus(context.applicationContext)
                }
                UiState.Loaded(remote)
            } catch (e: Exception) {
                UiState.Loaded(
                    MigrationStatusApi.MigrationStatus.Failed(e)
                )
            }
            // Both branches meet here, so the state is written once per fetch.
            mutableUiState.value = result
        }

    }


    private inner class UploadExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Handles throwables that escape the catch of Exception, such as Errors, and publishes
            // them as Failed in the same way.
            mutableUiState.value = UiState.Loaded(MigrationStatusApi.MigrationStatus.Failed(exception))
        }
    }
}
