/*
 * Holds the tracked buses of one bus group and the one-shot UI events for the tracker screen.
 * Loaded repository results flow into busesLiveData, where they are merged with the trackers
 * already shown and the group id is recorded, and polling is restarted so that estimation updates
 * replace the list. User actions post UiEvent values into mutableState, and state merges these
 * with re-login steps from the account flow. The add, update, remove and reorder operations need a
 * group id from a loaded result and fail with "bus group not ready" until one arrives. Auth
 * failures inside a PreferenceException start account validation.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import account.relogin.DashboardRepository
import account.relogin.ReLoginFlow
import account.relogin.ReLoginFlow.ReLoginStep
import account.relogin.validateAccount
import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.yahoo.mobile.client.share.logging.Log
import app.theme.ThemeAccessor
import estimation.FetchEstimationUseCase
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.navigation.ScreenRoute
import promotion.popup.PromotionPopUp
import promotion.popup.PromotionPopUpManager
import promotion.PromotionApplier
import app.tracker.TrackerRepository
import tracker.Tracker

/**
 * Every dependency except busGroupId has a default, so Factory can build the view model from the
 * id alone.
 */
class TrackerViewModel(
    private val busGroupId: Long,
    private val fetchEstimationUseCase: FetchEstimationUseCase = FetchEstimationUseCase(),
    private val validateAccountUseCase: ReLoginFlow = ReLoginFlow(),
    private val showAppPromoUseCase: PromotionApplier = PromotionApplier(),
    private val repository: TrackerRepository = TrackerRepository()
) : ViewModel(), DashboardRepository {
    companion object {
        private val CLASS_NAME = TrackerViewModel::class.java.canonicalName
    }

    /**
     * Added to the coroutine contexts below, so an uncaught exception in reload's launched
     * coroutine is logged instead of going to the thread's handler.
     */
    private val exceptionHandler = LoggingExceptionHandler()
    private val ioDispatcher = ThemeAccessor.getIoDispatcher()
    /**
     * Holds at most one estimation stream at a time: startPolling replaces it and stopPolling
     * cancels and clears it.
     */
    private var pollingJob: Job? = null
    /**
     * This Int group id comes from the latest loaded result and is separate from the constructor's
     * Long busGroupId. It stays null until a result loads, and every edit operation and both check
     * methods test it.
     */
    private val mutableBusGroupId = MutableLiveData<Int?>()
    val busGroupIdLiveData: LiveData<Int?> get() = mutableBusGroupId
    private val mutableError = MutableLiveData<Throwable?>()
    val errorLiveData: LiveData<Throwable?> get() = mutableError
    override val accountStatus: LiveData<ReLoginStep?>
        get() = validateAccountUseCase.accountStatus
    private val mutableState = MutableLiveData<UiEvent?>(null)
    val state: LiveData<UiEvent?> = MediatorLiveData<UiEvent?>().apply {
        // Changes to mutableState are forwarded unchanged, including null.
        addSource(mutableState) { value = mutableState.value }
        addSource(accountStatus) { event ->
            val currentValue = value
            // A null account status clears state only right after an AccountEvent(Completed). Any
            // other null leaves state as it was, and a non-null step is wrapped as an
            // AccountEvent.
            if (currentValue is UiEvent.AccountEvent && currentValue.event == ReLoginStep.Completed && event == null) {
                value = null
            } else {
                event?.let { reLoginStep ->
                    value = UiEvent.AccountEvent(reLoginStep)
                }
            }
        }
    }
    /**
     * Created on the first showPromotion call.
     */
    private val popupManager: PromotionPopUpManager by lazy {
        PromotionPopUpManager.forSmartRatingPrompt()
    }
    val busesLiveData: MutableLiveData<List<Tracker>> = MediatorLiveData<List<Tracker>>().apply {
        value = emptyList()
        addSource(repository.result) { result ->
            if (result.status == PreferenceStatus.Loaded) {
                // Existing trackers are indexed by license plate so that fields not in the result
                // survive. For example, if A and B are shown and the result lists B and C, B is
                // copied with its new alias and id, C is created fresh, and A is dropped.
                val map = ArrayMap<String, Tracker>()
                val currentTrackers = this.value ?: emptyList()
                for (tracker in currentTrackers) {
                    map[tracker.licensePlate] = tracker
                }

                // Only the first group in the result is used. An empty result leaves the list
                // unchanged, but polling still restarts.
                val list = result.data.firstOrNull()
                if (list != null) {
                    value = list.buses.orEmpty().map { bus ->
                        map[bus.licensePlate]?.copy(
                            licensePlate = bus.licensePlate,
                            alias = bus.alias,
                            id = bus.id
                        ) ?: Tracker(licensePlate = bus.licensePlate, alias = bus.alias, id = bus.id)
                    }
                    list.id?.let { id ->
                        mutableBusGroupId.value = id
                    }
                }
                // fetch reads busesLiveData once, at launch, so polling is restarted to start from
                // the merged list.
                stopPolling()
                startPolling()
            } else {
                // Any status other than Loaded empties the list.
                value = emptyList()
            }
        }
    }

    fun startEdit(bus: Tracker) {
        mutableState.value = UiEvent.Edit(bus)
    }

    fun startFunction(bus: Tracker) {
        mutableState.value = UiEvent.Function(bus)
    }

    /**
     * Returns success if ready, failure if not.
     */
    fun verifyBusGroup(): Result<Unit> {
        // Emits Verified only when the group id is known; on failure the state is left unchanged.
        if (busGroupIdLiveData.value != null) {
            mutableState.value = UiEvent.Verified
            return Result.success(Unit)
        }
        return Result.failure(IllegalStateException("bus group not ready"))
    }

    fun reload() {
        viewModelScope.launch(exceptionHandler) {
            val result = withContext(ioDispatcher) {
                repository.reload()
            }
            // On success this sets null, which clears any earlier error.
            mutableError.value = result.exceptionOrNull()
            (result.exceptionOrNull() as? PreferenceException)?.let { e ->
                e.error?.let { error ->
                    if (error.isAuthFail()) {
                        // Called with the view model as receiver, because inside launch the
                        // implicit receiver is the coroutine scope.
                        this@TrackerViewModel.validateAccount()
                    }
                }
            }
        }
    }

    suspend fun updateBus(
        oldBus: BusGroup.Bus,
        newBus: BusGroup.Bus
    ): Result<List<BusGroup>> {
        // The group id is read in viewModelScope's context and only the repository call moves to
        // ioDispatcher. Exceptions from the repository propagate to the caller.
        return withContext(viewModelScope.coroutineContext + exceptionHandler) {
            val groupId = busGroupIdLiveData.value
                ?: return@withContext Result.failure(IllegalStateException("bus group not ready"))

            withContext(ioDispatcher) {
                repository.updateItem(oldBus, newBus, groupId)
            }
        }
    }

    suspend fun addBus(
        licensePlate: String,
        alias: String
    ): Result<List<BusGroup>> = withContext(viewModelScope.coroutineContext + exceptionHandler) {
        val groupId = busGroupIdLiveData.value
            ?: return@withContext Result.failure(IllegalStateException("bus group not ready"))

        withContext(ioDispatcher) {
            // The new Bus is built from alias and plate only, with no id.
            repository.addItem(BusGroup.Bus(alias = alias, licensePlate = licensePlate), groupId)
        }
    }

    suspend fun removeBus(
        licensePlate: String,
        alias: String,
        id: Int?
    ): Result<List<BusGroup>> {
        // Unlike the other edits, the group id is read in the caller's context, and the repository
        // call runs without viewModelScope's context.
        val groupId = busGroupIdLiveData.value
            ?: return Result.failure(IllegalStateException("bus group not ready"))

        val bus = BusGroup.Bus(alias = alias, licensePlate = licensePlate, id = id)
        return withContext(ioDispatcher + exceptionHandler) {
            repository.removeItem(bus, groupId)
        }
    }

    suspend fun reorderBus(order: IntArray): Result<List<BusGroup>> {
        return withContext(viewModelScope.coroutineContext + exceptionHandler) {
            val groupId = busGroupIdLiveData.value
                ?: return@withContext Result.failure(IllegalStateException("bus group not ready"))

            // Any Exception becomes a failed Result, including cancellation of the inner call.
            try {
                withContext(ioDispatcher) {
                    repository.reorderGroupItem(order, groupId)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    fun dismissEvent() {
        mutableState.value = UiEvent.Dismissed
    }

    fun startPolling() {
        pollingJob?.cancel()
        // The group id is scaled before it is passed, for example 5 becomes 5000. Each emitted
        // list replaces busesLiveData, and the next repository merge starts from that list.
        pollingJob = viewModelScope.launch {
            fetchEstimationUseCase.fetch(
                busesLiveData.value ?: emptyList(),
                busGroupId * 1000
            ).collect { trackers -> busesLiveData.value = trackers }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Syntactic sugar to clear the consumed event from UI.
     */
    fun resetState() {
        mutableState.value = null
    }

    /**
     * An auth failure starts account validation and emits no Error event; every other error
     * becomes UiEvent.Error.
     */
    fun handleError(error: Throwable) {
        (error as? PreferenceException)?.let { e ->
            e.error?.let { error ->
                if (error.isAuthFail()) {
                    validateAccount()
                    return
                }
            }
        }
        mutableState.value = UiEvent.Error(error)
    }

    fun showPromotion() {
        // If the applier returns no popup, state stays null.
        mutableState.value = null  // reset the UI state
        showAppPromoUseCase.apply(ScreenRoute.Tracker, popupManager)?.let { popup ->
            mutableState.value = UiEvent.Promotion(popup)
        }
    }

    /**
     * Returns success if ready, failure if not.
     */
    fun checkBusGroup(): Result<Unit> {
        if (busGroupIdLiveData.value != null) {
            // Same check as verifyBusGroup, but emits Confirmed instead.
            mutableState.value = UiEvent.Confirmed
            return Result.success(Unit)
        }
        return Result.failure(IllegalStateException("bus group not ready"))
    }

    /**
     * Dismissed is a real event, which differs from the null that resetState posts.
     */
    sealed class UiEvent {
        data class AccountEvent(val event: ReLoginStep) : UiEvent()
        data class Edit(val model: Tracker) : UiEvent()
        data class Function(val model: Tracker) : UiEvent()
        data class Error(val error: Throwable) : UiEvent()
        data class Promotion(val popup: PromotionPopUp) : UiEvent()
        object Confirmed : UiEvent()
        object Verified : UiEvent()
        object Dismissed : UiEvent()
    }

    /**
     * These three overrides forward to the ReLoginFlow instance.
     */
    override fun getReLoginFlow() = validateAccountUseCase.getReLoginFlow()

    override fun onReLoginRequested() = validateAccountUseCase.onReLoginRequested()

    override fun onCompleted() = validateAccountUseCase.onCompleted()

    private class LoggingExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Logged at info level under the view model's class name; the exception is not
            // rethrown.
            Log.info(CLASS_NAME, exception)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(
        private val busGroupId: Long
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a TrackerViewModel with the default dependencies,
         * so the unchecked cast holds only when it is asked for that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TrackerViewModel(busGroupId) as T
        }
    }
}
