/*
 * Narrows the repository's sorted groups to the one whose id matches groupId, and runs reorder
 * requests in viewModelScope, handing each Result to a caller's callback. Exceptions thrown in the
 * launched coroutine go to LoggingExceptionHandler instead of propagating.
 */
package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class FavoriteRouteSortViewModel(
    private val groupId: Int,
    private val repository: FavoriteRouteSortRepository = FavoriteRouteSortRepository()
) : ViewModel() {

    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)

    val route: LiveData<RouteGroup>

    init {
        route = MediatorLiveData<RouteGroup>().also { mediatorGroup ->
            mediatorGroup.addSource(repository.groups) { groups ->
                val group =
                    groups.firstOrNull { it.id == groupId }
                // When no group matches, null is posted, so observers must handle a missing group.
                mediatorGroup.value = group
            }
        }
    }

    /**
     * This groupId argument, not the constructor's, is what goes to the repository.
     */
    fun update(
        ordering: IntArray,
        groupId: Int,
        callback: (Result<List<RouteGroup>>) -> Unit
    ) {
        viewModelScope.launch(exceptionHandler) {
            callback(repository.updateGroup(ordering, groupId))
        }
    }

    companion object {
        /**
         * Used as the log tag by LoggingExceptionHandler.
         */
        internal val TAG: String? = FavoriteRouteSortViewModel::class.java.canonicalName
    }
}
