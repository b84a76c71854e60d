/*
 * Keeps a LiveData copy of a nearby-directions state and refreshes the wait times and texts of its
 * stop rows from a periodic estimation flow. begin publishes the given state and pulls the stops
 * of each direction group out in row order. It passes them to the fetch use case, then merges each
 * emitted list of per-group estimations back into the latest published state and republishes it.
 * One collection job runs in the caller's coroutine context, and begin or cancel stops the
 * previous job first. Because the value is set directly, begin and each emission must run on the
 * main thread.
 */
package app.nearby

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.launchSafely
import app.nearby.NearbyViewModel.NearbyState.DirectionsState
import app.nearby.NearbyViewModel.NearbyState.DirectionsState.DirectionsItem
import estimation.BusEstimation
import estimation.EstimationChangePayload
import estimation.backgroundResource
import kotlinx.collections.immutable.toImmutableList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import usecase.FetchStopEstimationPeriodicallyUseCase

/**
 * Periodically fetches estimations for the stop items of a [DirectionsState] and publishes the
 * updated state through [getEstimations].
 */
class NearbyDirectionUpdater(
    private val estimationTextResolver: (EstimationChangePayload, Boolean) -> String,
    private val periodic: Boolean,
    private val fetchStopEstimationPeriodicallyUseCase: FetchStopEstimationPeriodicallyUseCase = FetchStopEstimationPeriodicallyUseCase()
) {

    private lateinit var estimationFlow: Flow<List<List<BusEstimation>>>
    private var updateJob: Job? = null
    private val estimationLiveData = MutableLiveData<DirectionsState>()

    /**
     * Publishes [state] and starts collecting estimations for the stops of each direction group
     * in [DirectionsState.payload], cancelling any previous collection.
     */
    suspend fun begin(state: DirectionsState, adjustedRefreshSeconds: Int) {
        cancel()
        estimationLiveData.value = state

        // Built from the caller's context, so the launched job is a child of the caller's Job and
        // stops when the caller is cancelled.
        val updateJobScope = CoroutineScope(coroutineContext)
        // Headers are dropped, so a group [Header, StopA, StopB] becomes [A, B]; a null state
        // gives no groups.
        val stopGroups = estimationLiveData.value?.payload?.map { group ->
            group.mapNotNull { item ->
                when (item) {
                    is DirectionsItem.HeaderItem -> null
                    is DirectionsItem.StopItem -> item.stop
                }
            }
        } ?: emptyList()

        // Seconds are turned into milliseconds, so 30 becomes 30000.
        estimationFlow = fetchStopEstimationPeriodicallyUseCase.fetchEstimations(
            stopGroups,
            adjustedRefreshSeconds * 1000L,
            1 * 1000L
        )

        val estimationCollector = object : FlowCollector<List<List<BusEstimation>>> {
            override suspend fun emit(value: List<List<BusEstimation>>) {
                // Merges into whatever state is current, not the one given to begin; with none
                // published the emission is skipped.
                val average = estimationLiveData.value ?: return
                val payload = average.payload.mapIndexed { listIndex, directionGroup ->
                    // Estimations exist only for stop items, so they are indexed apart from headers.
                    var estimationIndex = 0
                    // For [Header, StopA, StopB] with estimations [eA, eB]: the header is kept,
                    // index 0 gives eA to StopA, and index 1 gives eB to StopB.
                    directionGroup.map { oldItem ->
                        val current = value.getOrNull(listIndex)
                        val new = current?.getOrNull(estimationIndex)

                        // A stop with no estimation at its index keeps its old values and the
                        // index does not advance, so later stops in that group find none either.
                        if (oldItem is DirectionsItem.HeaderItem || new == null) {
                            oldItem
                        } else {
                            // Safe by the exhaustive when above: any item that is not a header is
                            // a StopItem.
                            oldItem as DirectionsItem.StopItem
                            estimationIndex++
                            oldItem.copy(
                                waitMillis = new.waitMillis,
                                displayText = estimationTextResolver(
                                    new.estimate,
                                    periodic
                                ),
                                backgroundRes = new.estimate.backgroundResource()
                            )
                        }
                    }.toImmutableList()
                }.toImmutableList()

                // The state set in begin keeps its own reason; only merged updates carry Tick.
                estimationLiveData.value = average.copy(
                    updateReason = BusEstimation.UpdateReason.Tick,
                    payload = payload
                )
            }
        }

        // Stored so cancel, or the next begin, can stop this collection.
        updateJob = updateJobScope.launchSafely {
            estimationFlow.collect(estimationCollector)
        }
    }

    fun cancel() {
        // Only an active job is cancelled; a finished or absent one is left alone.
        if (updateJob?.isActive == true) {
            updateJob?.cancel()
        }
    }

    /**
     * Observers see both the state set in begin and every merged update.
     */
    fun getEstimations(): LiveData<DirectionsState> {
        return estimationLiveData
    }
}
