/*
 * Turns the repository's favorites result into one page per favorite group, each with its own live
 * list of bus estimations, and keeps those lists updated from a periodic fetch. Whenever
 * preferenceResult settles, init calls initialize, which publishes pages with loading
 * placeholders, builds the estimation flow and starts collecting it. onResume and onPause restart
 * and cancel that collection. The collector writes each emitted per-group list into the live data
 * stored under that group's id. Edit methods run the repository call on the IO dispatcher and pass
 * its Result to the caller's callback, and the re-login members forward to the ReLoginFlow.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import account.relogin.DashboardRepository
import account.relogin.ReLoginFlow
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import estimation.BusEstimation
import estimation.EstimationChangePayload
import app.extensions.launchSafely
import app.extensions.postErrorIfAny
import groups.FavoriteGroup
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import app.theme.ThemeAccessor
import app.transit.EstimationStatus
import app.transit.Stop
import usecase.FetchStopEstimationPeriodicallyUseCase

/**
 * onResume and onPause only take effect once an owner registers this as an observer; initialize
 * starts polling on its own, whatever the lifecycle state.
 */
@StabilityInferred(parameters = 0)
class FavoritesViewModel(
    private val refreshIntervalSeconds: Int,
    private val repository: FavoritesRepository = FavoritesRepository(),
    private val ioDispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher(),
    private val fetchStopEstimationPeriodicallyUseCase: FetchStopEstimationPeriodicallyUseCase = FetchStopEstimationPeriodicallyUseCase(),
    private val validateAccountUserCase: ReLoginFlow = ReLoginFlow()
) : ViewModel(), DefaultLifecycleObserver, DashboardRepository by validateAccountUserCase {

    /**
     * estimationStops is the same MutableLiveData object stored in estimationLiveDataMap under
     * group.id, so the collector's writes show up here. routeKeys holds the route keys of the
     * group's enabled entries only.
     */
    data class FavoritePage(
        val pageTitle: String,  // required
        val group: FavoriteGroup,
        val routeKeys: Set<Int>,
        val estimationStops: LiveData<List<BusEstimation>>
    )

    // channel for errors
    private val errorLiveData: MutableLiveData<Throwable?> = MutableLiveData()
    val errors: LiveData<Throwable?> = errorLiveData

    // channel for grouped favorites and active estimation flow
    private val pageLiveData: MediatorLiveData<List<FavoritePage>> = MediatorLiveData()
    val pages: LiveData<List<FavoritePage>> = pageLiveData

    // our downstream update status
    private val statusMediator = MediatorLiveData<PreferenceStatus>()
    val status: LiveData<PreferenceStatus> = statusMediator

    /**
     * It is obtained once, at construction, and both mediators observe it, so every settled
     * emission rebuilds the pages.
     */
    val preferenceResult: LiveData<PreferenceResult<List<FavoriteStop>>> = repository.getFavorites()

    // we track pooling job to cancel
    private var pollingJob: Job? = null

    // active flow of estimated stops
    private var estimationFlow: Flow<List<List<BusEstimation>>>? = null

    // estimation live data map from group id to its live data
    private val estimationLiveDataMap: MutableMap<Int, MutableLiveData<List<BusEstimation>>> = mutableMapOf()

    // account validation steps
    override val accountStatus: LiveData<ReLoginFlow.ReLoginStep?>
        get() = validateAccountUserCase.accountStatus

    init {
        pageLiveData.addSource(preferenceResult) {
            // Pages are only rebuilt from a settled result, so a loading emission leaves the
            // current pages on screen.
            if (it.status != PreferenceStatus.Loading && it.status != PreferenceStatus.NotLoadYet) {
                initialize(it.data)
            }
        }

        statusMediator.addSource(preferenceResult) {
            statusMediator.value = it.status
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
        deactivatePooling()
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
        activatePooling()
    }

    private fun activatePooling() {
        // Before the first initialize there is nothing to collect, so an early resume does
        // nothing; initialize calls this again once the flow exists.
        val estimationFlow = estimationFlow ?: run {
            return
        }

        // Cancelling first keeps a single collector writing to the live data, since both onResume
        // and initialize call this.
        pollingJob?.cancel()

        pollingJob = viewModelScope.launchSafely {
            estimationFlow.collect {
                // Each emission holds one list per page, in the order initialize added them to
                // stops, so the index selects the page. For example, with three pages, it[1]
                // updates page 1.
                val pages = pageLiveData.value ?: return@collect
                pages.forEachIndexed { index, page ->
                    if (estimationLiveDataMap.containsKey(page.group.id)
                        && page.estimationStops.value?.isNotEmpty() == true
                        && index in it.indices
                    ) {
                        // A group with no enabled entries has an empty placeholder list and is
                        // never updated, even though its index stays aligned.
                        estimationLiveDataMap[page.group.id]?.value = it[index].toList()
                    }
                }
            }
        }
    }

    /**
     * estimationFlow is kept, so the next resume collects the same flow again.
     */
    private fun deactivatePooling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * The callback runs back in viewModelScope, which uses the main dispatcher, not on
     * ioDispatcher.
     */
    fun renameGroup(groupId: Int, name: String, callback: (Result<List<FavoriteStop>>) -> Unit) {
        viewModelScope.launchSafely {
            val result = withContext(ioDispatcher) {
                return@withContext repository.renameGroup(groupId, name)
            }
            callback(result)
        }
    }

    fun reorderGroups(items: IntArray, callback: (Result<List<FavoriteStop>>) -> Unit) {
        viewModelScope.launchSafely {
            val result = withContext(ioDispatcher) {
                return@withContext repository.reorderGroups(items)
            }
            callback(result)
        }
    }

    fun reorderStops(groupId: Int, items: IntArray, callback: (Result<List<FavoriteStop>>) -> Unit) {
        viewModelScope.launchSafely {
            val result = withContext(ioDispatcher) {
                return@withContext repository.reorderStops(groupId, items)
            }
            callback(result)
        }
    }

    /**
     * Runs on each settled preferenceResult emission and replaces all pages, placeholder lists and
     * the estimation flow.
     */
    fun initialize(groups: List<FavoriteStop>) {
        viewModelScope.launchSafely {
            val stops = mutableListOf<List<Stop>>()
            // Old pages' live data objects drop out of the map here, so they get no further
            // updates.
            estimationLiveDataMap.clear()

            pageLiveData.value = groups.map {
                val routes = mutableSetOf<Int>()
                val estimations = mutableListOf<BusEstimation>()
                val realStops = mutableListOf<Stop>()

                for (entry in it.group.entries) {
                    // Disabled entries get no placeholder, no route key and are not fetched.
                    if (!entry.isEnabled) {
                        continue
                    }

                    // Only the identifying fields are copied; sequence and coordinates are zero.
                    val realStop = Stop(
                        provider = entry.stop.provider,
                        routeKey = entry.stop.routeKey,
                        routeName = entry.stop.routeName,
                        pathId = entry.stop.pathId,
                        pathName = entry.stop.pathName,
                        stopId = entry.stop.stopId,
                        stopName = entry.stop.stopName,
                        sequence = 0,
                        lon = 0.0,
                        lat = 0.0,
                        remoteStopPrefId = entry.stop.remoteStopPrefId
                    )
                    realStops.add(realStop)

                    // The Loading status with updateTime 0 marks a row that has no estimation yet
                    // until the first emission replaces it.
                    val changePayload = EstimationChangePayload(stop = realStop, status = EstimationStatus.Loading, data = null)
                    val emptyEstimation = BusEstimation(changePayload, updateTime = 0L, type = BusEstimation.UpdateReason.NewEstimation)
                    estimations.add(emptyEstimation)

                    routes.add(realStop.routeKey)
                }

                // This adds realStops as one element, even when it is empty, which keeps stops
                // index-aligned with the pages.
                stops += realStops
                val liveData: MutableLiveData<List<BusEstimation>> = MutableLiveData()
                liveData.value = estimations
                estimationLiveDataMap[it.group.id] = liveData

                FavoritePage(it.title, it.group, routes, liveData)
            }

            // we start to fetch latest estimations
            estimationFlow = fetchStopEstimationPeriodicallyUseCase.fetchEstimations(stops, refreshIntervalSeconds * 1_000L, 800)

            // With refreshIntervalSeconds = 30, the period passed above is 30 * 1_000L = 30000 ms.
            // This call cancels the collector of the previous flow.
            activatePooling()
        }
    }

    fun reloadData() {
        viewModelScope.launchSafely {
            // No callback is taken here; refreshed data arrives through preferenceResult and the
            // pages mediator.
            repository.reloadData().postErrorIfAny(errorLiveData)
        }
    }

    /**
     * Same flow as renameGroup.
     */
    fun removeGroups(groupIds: IntArray, callback: (Result<List<FavoriteStop>>) -> Unit) {
        viewModelScope.launchSafely {
            val result = withContext(ioDispatcher) {
                return@withContext repository.removeGroups(groupIds)
            }
            callback(result)
        }
    }

    /**
     * Same flow as renameGroup, scoped to one group.
     */
    fun removeStops(stopList: List<Stop>, groupId: Int, callback: (Result<List<FavoriteStop>>) -> Unit) {
        viewModelScope.launchSafely {
            val result = withContext(ioDispatcher) {
                return@withContext repository.removeStops(stopList, groupId)
            }
            callback(result)
        }
    }

    @StabilityInferred(parameters = 1)
    class ViewModelFactory(private val refreshIntervalSeconds: Int) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored. The factory always builds a FavoritesViewModel with default
         * dependencies, cast unchecked to T.
         */
        override fun <T:ViewModel> create(modelClass: Class<T>): T {
            return FavoritesViewModel(refreshIntervalSeconds) as T
        }
    }

    /**
     * These re-login members forward to the same validateAccountUserCase that backs the class
     * delegation.
     */
    override fun getReLoginFlow(): ReLoginFlow = validateAccountUserCase.getReLoginFlow()

    override fun onReLoginRequested(): Unit = validateAccountUserCase.onReLoginRequested()

    override fun onCompleted(): Unit = validateAccountUserCase.onCompleted()
}
