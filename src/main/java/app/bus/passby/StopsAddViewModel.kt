/*
 * Runs the add-stops-to-new-group request for the UI. The repository call runs on ThemeAccessor's
 * IO dispatcher, and its Result is handed to the caller's callback back in viewModelScope's
 * context. Exceptions thrown in the coroutine go to LoggingExceptionHandler, which logs them; in
 * that case the callback is never called.
 */
package app.bus.passby

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.theme.ThemeAccessor
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StopsAddViewModel(private val repository: StopsAddRepository = StopsAddRepository()) : ViewModel() {

    private val exceptionHandler = LoggingExceptionHandler()
    private val coroutineScope = ThemeAccessor.getIoDispatcher()

    fun addStopsToNewGroup(stops: List<Stop>, groupName: String, callback: (Result<List<FavoriteStop>>) -> Unit) {
        // The job is tied to the ViewModel's lifetime and is cancelled when the ViewModel is
        // cleared, so the callback may not run.
        viewModelScope.launch(exceptionHandler) {
            val result = withContext(coroutineScope) {
                repository.addStopsToNewGroup(stops, groupName)
            }
            callback(result)
        }
    }

    companion object {
        private val TAG = StopsAddViewModel::class.java.canonicalName
    }

    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Logs at info level under the class's canonical name and does not rethrow the
            // exception.
            Log.info(TAG, exception)
        }
    }
}
