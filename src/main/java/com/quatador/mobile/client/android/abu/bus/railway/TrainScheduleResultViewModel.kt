/*
 * Searches train schedules between two stations, splits the results into four filter tabs that can
 * each carry one ad banner, and then keeps delay info updated. search turns a time into a
 * formatted range and calls runSearch, which fetches trains and ads in parallel, builds tabs
 * through toTabs, publishes the result and starts updateDelayInfo. updateDelayInfo reads the last
 * published result, merges delays from a flow into copies of the trains, rebuilds the tabs with
 * the same ads and republishes them; updateJob holds that collection, and a new one does not start
 * while it is active. The private SearchState is mapped to the public TabsState for the UI.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdUnitConfig.Scenario as AdScenario
import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import app.theme.ThemeAccessor
import app.extensions.launchSafely
import java.text.SimpleDateFormat
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import app.api.NetworkMonitor
import query.SearchCondition
import railway.TripDirection
import app.res.ResourceIds
import app.railway.ui2.TrainStatus
import app.railway.model.Train
import usecase.FetchDelayedTrainUseCase
import usecase.FetchFullTrainScheduleUseCase
import usecase.IntentHandler
import usecase.UserIdentity

/**
 * Every collaborator except adViewFactory has a default; ViewModelFactory passes its own set
 * through.
 */
class TrainScheduleResultViewModel(
    private val fetchFullTrainScheduleUseCase: FetchFullTrainScheduleUseCase = FetchFullTrainScheduleUseCase(),
    private val fetchDelayedTrainUseCase: FetchDelayedTrainUseCase = FetchDelayedTrainUseCase(),
    private val updateTimeInterval: IntentHandler = IntentHandler(),
    private val updateTrainState: UserIdentity = UserIdentity(),
    private val adViewFactory: BusAdViewFactory,
    private val connectivity: NetworkMonitor = NetworkMonitor.createMonitor()
) : ViewModel() {

    /**
     * Each filter pairs a tab title resource with the key that getTrainFilterTitle returns for a
     * page index.
     */
    private enum class TrainFilter(
        @StringRes val titleRes : Int,
        val key: String
    ) {
        All(ResourceIds.trainFilterAll, "all"),
        Reserved(ResourceIds.trainFilterReserved, "reservedseat"),
        LocalTrain(ResourceIds.trainFilterLocalTrain, "localtrain"),
        Handicap(ResourceIds.trainFilterHandicap, "handicaptrain"),
    }

    companion object {
        /**
         * The order of this list fixes the tab order, the page indexes used by
         * getTrainFilterTitle, and the number of ads runSearch requests (four).
         */
        private val TRAIN_FILTERS = listOf(
            TrainFilter.All,
            TrainFilter.Reserved,
            TrainFilter.LocalTrain,
            TrainFilter.Handicap,
        )
    }

    sealed class TabsState {
        object EmptyTabsState : TabsState()

        data class Result(
            val trainTabs: ImmutableList<TrainsTab>,
        ) : TabsState()
    }

    /**
     * Keeps the full train list, the condition and the time so that updateDelayInfo can rebuild
     * the tabs without a new search; only trainTabs reaches the UI.
     */
    private sealed class SearchState {
        object Idle : SearchState()

        data class Result(
            val allTrains: ImmutableList<Train>,
            val trainTabs: ImmutableList<TrainsTab>,
            val searchCondition: SearchCondition,
            val currentTimeMillis: Long
        ) : SearchState()
    }

    private val mutableUiStateFlow = MutableLiveData<SearchState>(SearchState.Idle)
    /**
     * Idle maps to EmptyTabsState, so observers see no tabs until the first search finishes.
     */
    val uiStateFlow: LiveData<TabsState> = mutableUiStateFlow.map { state ->
        when (state) {
            is SearchState.Idle -> TabsState.EmptyTabsState
            is SearchState.Result -> TabsState.Result(state.trainTabs)
        }
    }

    /**
     * Starts false and is set to true once, on the first delay emission collected in
     * updateDelayInfo.
     */
    private val mutableFirstPollingFinished = MutableLiveData<Boolean>(false)
    val isFirstPollingFinished: LiveData<Boolean> = mutableFirstPollingFinished

    /**
     * Builds one tab per filter in TRAIN_FILTERS order; when loadTrainState is false, every tab is
     * Disabled and takes no ad. Otherwise each tab's trains go through updateTrainState.update
     * with the search direction and time, and the tab takes the next queued ad. For example, with
     * two ads, All and Reserved get one each, while LocalTrain and Handicap get null.
     */
    private suspend fun toTabs(
        trains : List<Train>,
        searchCondition : SearchCondition,
        loadTrainState : Boolean,
        currentTimeMillis: Long,
        ads : List<TrainsTab.TrainDataAd>?
    ): ImmutableList<TrainsTab> {

        // Each enabled tab takes the next ad in order
        val adQueue = ads?.toCollection(ArrayDeque())
        return TRAIN_FILTERS.mapIndexed { _, trainFilter : TrainFilter ->
            val list = trains.filter {
                // All keeps every train; the other filters keep trains whose matching flag is set,
                // so one train can appear in several tabs.
                when (trainFilter) {
                    TrainFilter.All -> true
                    TrainFilter.Reserved -> it.isReserved
                    TrainFilter.LocalTrain -> it.isLocalTrain
                    TrainFilter.Handicap -> it.isHandicap
                }
            }
            TrainsTab(
                titleRes = trainFilter.titleRes,
                result = if (loadTrainState) {
                    TrainsTab.TabResult.Trains(
                        updateTrainState.update(
                            list,
                            searchCondition.searchOption,
                            searchCondition.time,
                            currentTimeMillis
                        ),
                        adQueue?.removeFirstOrNull()
                    )
                } else {
                    TrainsTab.TabResult.Disabled
                }
            )
        }.toImmutableList()
    }

    /**
     * Job of the running delay collection; it is null before any update starts and after
     * cancelDelayInfoUpdate.
     */
    private var updateJob : Job? = null

    private fun runSearch(
        fromStationId: String,
        toStationId: String,
        startTime: String,
        endTime: String,
        searchOption: TripDirection,
        time : Long,
        currentTimeMillis: Long,
        scenario: AdScenario,
        start: Int,
        end: Int
    ) {
        val searchCondition = SearchCondition(fromStationId, toStationId, startTime, endTime, searchOption, time)
        viewModelScope.launchSafely {
            // When offline, or on any fetch exception, the train list is empty and the search
            // still publishes a result.
            val allTrainsDeferred = async {
                if (!connectivity.isConnected()) {
                    return@async listOf()
                }
                return@async try {
                    fetchFullTrainScheduleUseCase.fetch(searchCondition)
                } catch (e: Exception) {
                    // return empty state when refresh failed
                    listOf<Train>()
                }
            }

            // One banner is requested per tab, at the same time as the train fetch; a failed
            // creation yields null and drops out later, so with fewer ads than tabs the earlier
            // tabs get them.
            val adDeferredList = List(TRAIN_FILTERS.size) {
                async {
                    try {
                        adViewFactory.create(0, scenario = scenario, widthDp = start, margin = end, onLoaded = null)
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            val awaitedTrains = allTrainsDeferred.await()
            // Connectivity is checked again after the fetch, and this second value decides whether
            // the tabs are enabled, so a connection lost during the fetch disables them.
            val isConnected = connectivity.isConnected()

            val ads = adDeferredList.mapNotNull {
                val adBannerView = it.await()
                // Offline, every tab is disabled and takes no ad, so the ads are destroyed.
                if (!isConnected) {
                    adBannerView?.destroy()
                    return@mapNotNull null
                }
                adBannerView?.let {
                    TrainsTab.TrainDataAd(adBannerView)
                }
            }

            val loadedState = SearchState.Result(awaitedTrains.toImmutableList(), toTabs(awaitedTrains, searchCondition, isConnected, currentTimeMillis, ads).toImmutableList(), searchCondition = searchCondition, currentTimeMillis = currentTimeMillis)
            // The running update captured the old state and would overwrite this result, and
            // updateDelayInfo refuses to start while it is active, so it must be cancelled before
            // publishing and restarting.
            cancelDelayInfoUpdate()
            mutableUiStateFlow.value = loadedState
            updateDelayInfo()
        }
    }

    data class TrainsTab(
        @StringRes
        val titleRes: Int,
        val result: TabResult,
    ) {
        sealed class TabResult {
            object Disabled : TabResult()

            data class Trains(
                val trains: ImmutableList<TrainData>,
                val ad: TrainDataAd?
            ) : TabResult()
        }

        data class TrainData(
            val train: Train,
            val state: TrainStatus,
        )

        @Immutable
        data class TrainDataAd(
            val adView: AdBannerView,
        )
    }

    /**
     * Returns the filter key for a tab index, or null when the index is outside 0..3.
     */
    fun getTrainFilterTitle(pageIndex: Int): String? {
        return TRAIN_FILTERS.getOrNull(pageIndex)?.key
    }

    fun search(fromStationId: String, toStationId: String, time: Long, searchOption: TripDirection, currentTimeMillis: Long, adScenario: AdScenario, start: Int, end: Int) {
        val timeRange = updateTimeInterval.createTimeRange(time, searchOption)
        // SimpleDateFormat uses the device's default locale and time zone; XXX writes the offset
        // as ±hh:mm, or Z for UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
        val startTime = sdf.format(timeRange.startMillis)
        val endTime = sdf.format(timeRange.endMillis)
        runSearch(fromStationId, toStationId, startTime, endTime, searchOption, time, currentTimeMillis, adScenario, start, end)
    }

    /**
     * A non-null time replaces the stored currentTimeMillis for this update only; nothing happens
     * while an update is already running.
     */
    fun refreshDelayInfo(time: Long?) {
        updateDelayInfo(time)
    }

    fun cancelDelayInfoUpdate() {
        updateJob?.cancel()
        updateJob = null
    }

    /**
     * Returns without work while a previous update is active, before any search result exists, or
     * when the search found no trains.
     */
    private fun updateDelayInfo(time: Long? = null) {
        val isUpdating = updateJob?.isActive ?: false
        if (isUpdating) return

        updateJob?.cancel()

        val uiState = mutableUiStateFlow.value
        if (uiState !is SearchState.Result) return

        val trains = uiState.allTrains
        val currentTimeMillis = time ?: uiState.currentTimeMillis

        if (trains.isEmpty()) return

        // Reuses the ads already attached to enabled tabs, so the rebuilt tabs keep the same
        // banners in the same order.
        val ads = uiState.trainTabs.mapNotNull {
            when (it.result) {
                is TrainsTab.TabResult.Trains -> it.result.ad
                TrainsTab.TabResult.Disabled -> null
            }
        }

        updateJob = viewModelScope.launchSafely {

            // Each emission is turned into a map keyed by train number; trains absent from it get
            // a delay of 0.
            fetchDelayedTrainUseCase.fetch(trains, currentTimeMillis)
                .flowOn(ThemeAccessor.getIoDispatcher())
                .map {
                    val delayInfoMap = it.toMap()
                    val mergedTrains = trains.map { train ->
                        train.copy(delay = delayInfoMap[train.number] ?: 0)
                    }.toImmutableList()

                    val results = toTabs(mergedTrains, uiState.searchCondition, true, currentTimeMillis, ads)
                    mergedTrains to results
                }.collect {
                    // The new state is copied from the uiState captured when the job started, so
                    // searchCondition and the stored currentTimeMillis stay unchanged and only the
                    // trains and tabs are replaced.
                    mutableUiStateFlow.setValue(
                        uiState.copy(allTrains = it.first, trainTabs = it.second)
                    )

                    if (mutableFirstPollingFinished.value == false) {
                        mutableFirstPollingFinished.setValue(true)
                    }
                }
        }
    }

    /**
     * Passes its collaborators to the view model unchanged and builds a
     * TrainScheduleResultViewModel whatever modelClass is requested.
     */
    class ViewModelFactory(
        private val fetchFullTrainScheduleUseCase: FetchFullTrainScheduleUseCase = FetchFullTrainScheduleUseCase(),
        private val fetchDelayedTrainUseCase: FetchDelayedTrainUseCase = FetchDelayedTrainUseCase(),
        private val updateTimeInterval: IntentHandler = IntentHandler(),
        private val updateTrainState: UserIdentity = UserIdentity(),
        private val adViewFactory: BusAdViewFactory,
        private val connectivity: NetworkMonitor = NetworkMonitor.createMonitor()
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TrainScheduleResultViewModel(
                this.fetchFullTrainScheduleUseCase,
                this.fetchDelayedTrainUseCase,
                this.updateTimeInterval,
                this.updateTrainState,
                this.adViewFactory,
                connectivity
            ) as T
        }
    }
}
