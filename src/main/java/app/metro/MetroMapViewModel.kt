/*
 * Loads metro map files off the main thread and publishes them through LiveData; failed loads are
 * swallowed by MapErrorHandler, so observers get no update.
 */
package app.metro

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.theme.ThemeAccessor
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class MetroMapViewModel(val repo: MetroMapRepository = MetroMapRepository()) : ViewModel() {
    private val handler = MapErrorHandler(CoroutineExceptionHandler)
    private val mapData = MutableLiveData<Pair<File, File>>()
    val dispatcher = ThemeAccessor.getIoDispatcher()

    fun loadMetroMap(metro: String) {
        viewModelScope.launch(handler) {
            val files = withContext(dispatcher) { repo.loadMapFiles(metro) }
            // Set after withContext returns to viewModelScope's main dispatcher, as LiveData.value
            // requires; overlapping calls publish whichever load finishes last.
            mapData.value = files
        }
    }

    val mapLiveData: LiveData<Pair<File, File>> get() = mapData
}
