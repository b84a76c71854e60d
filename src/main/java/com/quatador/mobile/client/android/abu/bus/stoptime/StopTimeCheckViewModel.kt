/*
 * Polls arrival estimates for a single stop and keeps a pending UI action. The use case is given a
 * list holding one group with the stop, or an empty list when the stop is null. The first entry of
 * the first group becomes stopEstimates, which only polls while collected and holds null before
 * the first value. action keeps SpeakerOption until clearAction sets it back to null.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.transit.Stop
import usecase.FetchStopEstimationPeriodicallyUseCase

class StopTimeCheckViewModel(
    stop: Stop?,
    intervalMillis: Long,
    initialDelayMillis: Long,
    fetchStopEstimationPeriodicallyUseCase: FetchStopEstimationPeriodicallyUseCase = FetchStopEstimationPeriodicallyUseCase()
) : ViewModel() {

    enum class StopTimeAction {
        SpeakerOption;
    }

    /**
     * getOrNull gives null instead of an index error when there are no groups, as happens when the
     * stop is null.
     */
    val stopEstimates = fetchStopEstimationPeriodicallyUseCase
        .fetchEstimations(
            if (stop != null) {
                listOf(listOf(stop))
            } else {
                emptyList()
            },
            intervalMillis,
            initialDelayMillis
        )
        .map { it.getOrNull(0)?.getOrNull(0) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    private var _action = MutableStateFlow<StopTimeAction?>(null)
    val action = _action.asStateFlow()

    fun selectSpeakerOption() {
        _action.value = StopTimeAction.SpeakerOption
    }

    fun clearAction() {
        _action.value = null
    }

    /**
     * Builds the view model with the default use case and does not check modelClass.
     */
    class StopTimeCheckViewModelFactory(
        private val intervalMillis: Long,
        private val initialDelayMillis: Long,
        private val stop: Stop?
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StopTimeCheckViewModel(
                stop = stop,
                intervalMillis = intervalMillis,
                initialDelayMillis = initialDelayMillis,
            ) as T
        }
    }

}
