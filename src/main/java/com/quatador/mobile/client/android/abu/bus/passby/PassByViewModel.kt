/*
 * Loads the stops near a position from the repository, then periodically fetches their arrival
 * estimates and publishes each result as a Tick, while sortStopsByTime republishes the current
 * list as a Reorder. Fetching starts once getPassByStops has loaded stops, restarts on resume and
 * is cancelled on pause, so the lifecycle hooks only act if this object is added as an observer.
 * Once stopSorter reports stops, each tick is arranged in the sorter's order.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.theme.ThemeAccessor
import estimation.BusEstimation
import app.extensions.launchSafely
import passbydata.PassByRepository
import app.bus.passby.StopSorter
import app.transit.EstimationStatus
import app.transit.Stop
import usecase.FetchStopEstimationPeriodicallyUseCase
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** View model for the stops passed by, with their estimated bus arrivals.
 *
 * @param locale Language code passed to the repository.
 * @param refreshIntervalSeconds Interval at which to refresh the estimated bus_arrival info.
 * */
class PassByViewModel(
  private val locale: String,
  private val refreshIntervalSeconds: Int,
  private val repository: PassByRepository = PassByRepository(),
  private var useCase: FetchStopEstimationPeriodicallyUseCase = FetchStopEstimationPeriodicallyUseCase()
) : ViewModel(), DefaultLifecycleObserver {
  /** Factory to produce a configured [PassByViewModel].
   *
   * @param chinese When true, the locale "zh" is used, else "en".
   * */
  class Factory(
    private val chinese: Boolean,
    private val refreshIntervalSeconds: Int
  ) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // The repository and use case keep their default instances; only the locale and interval
      // come from the factory.
      return PassByViewModel(
        if (chinese) "zh" else "en",
        refreshIntervalSeconds
      ) as T
    }
  }

  data class UIData(
    val reason: SortReason,
    val stops: List<BusEstimation>
  ) {
    enum class SortReason { Reorder, Tick }
  }

  /**
   * Swallows failures of the coroutines it is attached to, so a failed stop load leaves the stops
   * unchanged and starts no fetch.
   */
  class ExceptionHandler(key: CoroutineExceptionHandler.Key): CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      // Errors are ignored.
    }
  }

  private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler.Key)
  private val ioContext = ThemeAccessor.getIoDispatcher()
  private var sortJob: Job? = null
  private var fetchJob: Job? = null

  private var stops = listOf<Stop>()
  private val stopSorter: StopSorter = StopSorter()

  fun getUiData(): LiveData<UIData> { return uiDataLiveData }
  private val uiDataLiveData = MutableLiveData<UIData>()

  // Becomes true once no stop is still loading.
  fun getLoading(): LiveData<Boolean> { return loadingLiveData }
  private val loadingLiveData = MutableLiveData<Boolean>(false)

  private fun startFetch() {
    // Cancelling first ensures only one periodic collection runs, for example when new stops
    // arrive while fetching.
    fetchJob?.cancel()
    // The stops go in as a single group, so only the first result group is kept; the interval
    // becomes milliseconds, for example 30 seconds gives 30000.
    val flow = useCase
      .fetchEstimations(
        listOf(stops),
        refreshIntervalSeconds * 1000L,
        200L
      )
      .map { it.getOrElse(0) { emptyList() } }
      .map { stops ->
        if (stopSorter.hasStops()) {
          // Keeps ticks from undoing an earlier reorder by applying the sorter's order to every
          // new result.
          stops.sortedWith(TimeComparator())
        } else {
          stops
        }
      }
      .flowOn(ThemeAccessor.getDefaultDispatcher())
    fetchJob = viewModelScope.launchSafely {
      flow.collect { stops ->
        uiDataLiveData.value = UIData(
          UIData.SortReason.Tick,
          stops
        )
        // Checked on every tick but only ever set once; nothing here sets it back to false.
        if (loadingLiveData.value != true &&
          stops.none {
            it.estimate.status == EstimationStatus.Loading
          }
        ) {
          loadingLiveData.value = true
        }
      }
    }
  }

  private fun stopFetch() {
    // Clearing the reference means a later start has nothing left to cancel.
    fetchJob?.cancel()
    fetchJob = null
  }

  fun resumeFetching() {
    startFetch()
  }

  fun pauseFetching() {
    stopFetch()
  }

  // Lifecycle hooks

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    pauseFetching()
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    resumeFetching()
  }

  // Backend operations

  fun getPassByStops(latitude: Double, longitude: Double, name: String) {
    viewModelScope.launch(exceptionHandler) {
      // The fetch runs on the IO context, and the assignment then happens back in viewModelScope
      // before startFetch reads the stops.
      stops = withContext(ioContext) {
        repository.fetchPassByStops(latitude, longitude, name, locale)
      }
      startFetch()
    }
  }

  fun sortStopsByTime() {
    // Cancelling the previous sort stops an older, slower result from overwriting a newer one.
    sortJob?.cancel()
    sortJob = viewModelScope.launch(ThemeAccessor.getMainDispatcher() + exceptionHandler) {
      // Sorts a copy of the latest published list, which is empty if no tick has arrived yet.
      val stops = (uiDataLiveData.value?.stops ?: listOf())
        .toMutableList()
      val sorted = withContext(ThemeAccessor.getDefaultDispatcher()) {
        stopSorter.orderStops(stops)
      }
      uiDataLiveData.value = UIData(
        UIData.SortReason.Reorder,
        sorted
      )
    }
  }

  inner class TimeComparator: Comparator<BusEstimation> {
    override fun compare(o1: BusEstimation, o2: BusEstimation): Int {
      // Stops the sorter does not know get Int.MAX_VALUE and sink to the end; indices 2 and null
      // give 2 before the unknown stop, and two unknown stops compare equal, so the stable
      // sortedWith keeps their order.
      val i1 = stopSorter.indexOf(o1.estimate.stop)
        ?: Int.MAX_VALUE
      val i2 = stopSorter.indexOf(o2.estimate.stop)
        ?: Int.MAX_VALUE
      return i1.compareTo(i2)
    }
  }
}
