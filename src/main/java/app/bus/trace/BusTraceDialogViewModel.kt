/*
 * Exposes a bus-group dialog's state by reducing the repository's preference result to a single
 * group, and lets the UI add a bus to that group or reload it. The init block wires a
 * MediatorLiveData so busGroupState follows repository.preferenceResult. addBus reads
 * busGroupState's current value, so it succeeds only after a Loaded result with a group id has
 * been published. Work runs in viewModelScope under a handler that ignores uncaught exceptions.
 */
package app.bus.trace

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.theme.ThemeAccessor
import app.extensions.postErrorIfAny
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BusTraceDialogViewModel(
    private val repository: BusTraceRepository = BusTraceRepository()
) : ViewModel() {

    private class SilentExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Exceptions from launched coroutines are ignored.
        }
    }

    private val exceptionHandler: CoroutineExceptionHandler = SilentExceptionHandler(CoroutineExceptionHandler.Key)
    private val dispatcher = ThemeAccessor.getIoDispatcher()

    private val mutableError = MutableLiveData<Throwable?>()
    val error: LiveData<Throwable?>
        get() = mutableError

    val busGroupState: LiveData<PreferenceResult<RemoteBusGroup.BusGroup>>

    init {
        val mediator = MediatorLiveData<PreferenceResult<RemoteBusGroup.BusGroup>>()
        mediator.addSource(
            repository.preferenceResult,
        ) { result ->
            if (result.status == PreferenceStatus.Loaded) {
                // On Loaded only the first group is kept; a null or empty list leaves the
                // mediator's previous value unchanged.
                result.data?.firstOrNull()?.let { busTraceData ->
                    mediator.value = PreferenceResult(busTraceData, PreferenceStatus.Loaded)
                }
            } else {
                // Every other status publishes an empty BusGroup carrying that status, so
                // observers see loading or failure without group data.
                mediator.value = PreferenceResult(RemoteBusGroup.BusGroup(), result.status)
            }
        }
        busGroupState = mediator
    }

    fun addBus(alias: String, busId: String, callback: (Result<List<RemoteBusGroup.BusGroup>>) -> Unit) {
        viewModelScope.launch(exceptionHandler) {
            val status = busGroupState.value?.status
            val groupId = busGroupState.value?.data?.id
            // Before the first Loaded emission the value is null, so status is null and the
            // callback receives the IllegalStateException without touching the repository.
            val result = if (status != PreferenceStatus.Loaded || groupId == null) {
                Result.failure<List<RemoteBusGroup.BusGroup>>(IllegalStateException("bus is still loading"))
            } else {
                val bus = RemoteBusGroup.BusGroup.Bus(
                    alias,
                    busId
                )
                // The repository call runs on the IO dispatcher, and the callback then runs in
                // viewModelScope's context.
                withContext(dispatcher) {
                    repository.addBus(
                        bus,
                        groupId
                    )
                }
            }
            callback(result)
        }
    }

    fun reload() {
        viewModelScope.launch(exceptionHandler) {
            // The reload result goes to postErrorIfAny with mutableError, the backing field for
            // error.
            repository.reload().postErrorIfAny(mutableError)
        }
    }

}
