/*
 * Loads a station's timetable from the repository and publishes it through LiveData, either as one
 * list with a current position or split by direction with an optional banner ad for each
 * direction. getStationTimetableResult starts the repository fetch and the two ad creations
 * concurrently, then publishes once the timetable settles. releaseAds clears the published station
 * timetable and destroys its ads, so it should be called before the views holding those ads are
 * dropped.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdUnitConfig.Scenario as AdScenario
import androidx.compose.runtime.Immutable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import app.extensions.launchSafely
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.async
import railway.TimeTableEntry
import railway.RailwayRepository

class TimeTableViewModel(
    private val repository: RailwayRepository = RailwayRepository(),
    private val adLoader: BusAdViewFactory?,
) : ViewModel() {
    class TimeTableViewModelFactory(
        private val repository: RailwayRepository = RailwayRepository(),
        private val adLoader: BusAdViewFactory?,
    ) : ViewModelProvider.Factory {
        /**
         * Whatever modelClass is requested, this always builds a TimeTableViewModel and casts it
         * unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TimeTableViewModel(repository, adLoader) as T
        }
    }

    data class TimeTableResult(
        val timeTable: List<TimeTableEntry>,
        val nowPosition: Int,
    )

    private val _timeTableResult = MutableLiveData<Result<TimeTableResult>>()
    val timeTableResult: LiveData<Result<TimeTableResult>> = _timeTableResult

    /**
     * Null means nothing is loaded yet or releaseAds has cleared it, which is distinct from a
     * failed Result.
     */
    private val _stationTimetable = MutableLiveData<Result<StationTimetable>?>()
    val stationTimetable: LiveData<Result<StationTimetable>?> = _stationTimetable

    @Immutable
    data class TrainTimetableAd(
        val adView: AdBannerView,
    )

    data class StationTimetable(
        val clockwise: ImmutableList<TimeTableEntry>,
        val clockwiseNowPosition: Int,
        val clockwiseAd: TrainTimetableAd?,
        val counterCW: ImmutableList<TimeTableEntry>,
        val counterCWNowPosition: Int,
        val counterCWAd: TrainTimetableAd?,
    )

    /**
     * Any Exception from the factory becomes null, so a failed ad leaves that direction without an
     * ad instead of failing the timetable.
     */
    private suspend fun createAd(
        factory: BusAdViewFactory,
        adScenario: AdScenario,
        adWidth: Int,
        adHeight: Int,
    ): AdBannerView? {
        return try {
            factory.create(height = adHeight, scenario = adScenario, widthDp = adWidth, onLoaded = null)
        } catch (exception: Exception) {
            null
        }
    }

    fun releaseAds() {
        // The value is cleared before the ads are destroyed, so observers stop showing the views
        // before destroy runs; a null or failed value returns early.
        val value = _stationTimetable.value
        _stationTimetable.value = null
        val timetable = value?.getOrNull() ?: return
        timetable.clockwiseAd?.adView?.destroy()
        timetable.counterCWAd?.adView?.destroy()
    }

    fun getStationTimetableResult(
        date: String,
        stationId: String,
        time: Long,
        adScenario: AdScenario,
        adWidth: Int,
        adHeight: Int,
    ) {
        viewModelScope.launchSafely {
            // The timetable and both ads load at the same time. The ads are shown when the
            // timetable succeeds and destroyed when it fails.
            val timetable = async { repository.getStationTimeTable(date, stationId) }
            // One ad for each direction, only when ads are enabled
            val ads =
                if (adLoader != null) {
                    // Index 0 is used for the clockwise ad and index 1 for the counterclockwise
                    // ad.
                    List(2) {
                        async { createAd(adLoader, adScenario, adWidth, adHeight) }
                    }
                } else {
                    null
                }
            // A Result is either success or failure, so exactly one of the two branches below
            // writes the LiveData.
            timetable.await().run {
                if (isSuccess) {
                    val result = getOrThrow()
                    val timeTableResult =
                        TimeTableResult(
                            timeTable = result,
                            nowPosition = result.indexOfFirst { it.departureTime > time },
                        )
                    // The ads are awaited only after the timetable succeeds, so publishing also
                    // waits for both ad loads to finish.
                    _stationTimetable.value =
                        Result.success(
                            buildStationTimetable(
                                timeTable = timeTableResult,
                                time = time,
                                clockwiseAdView = ads?.get(0)?.await(),
                                counterCWAdView = ads?.get(1)?.await(),
                            ),
                        )
                }
                exceptionOrNull()?.let {
                    _stationTimetable.value = Result.failure(it)
                    // Ads created for a failed load are awaited and destroyed so none are left
                    // live; ads that came back null are skipped.
                    ads?.forEach { ad -> ad.await()?.destroy() }
                }
            }
        }
    }

    /**
     * This path does not use ads and defaults time to the current clock in milliseconds, so
     * departureTime must use the same units.
     */
    fun getTimeTableResult(
        date: String, stationId: String, time: Long = System.currentTimeMillis()
    ) {
        viewModelScope.launchSafely {
            repository.getStationTimeTable(date, stationId).run {
                if (isSuccess) {
                    val result = getOrThrow()
                    _timeTableResult.value =
                        Result.success(
                            TimeTableResult(
                                timeTable = result,
                                nowPosition = result.indexOfFirst { it.departureTime > time },
                            ),
                        )
                }
                // On failure the exception is republished unchanged as the failed Result.
                exceptionOrNull()?.let { _timeTableResult.value = Result.failure(it) }
            }
        }
    }

    /**
     * Splits the combined list by direction, keeping the repository order within each list.
     */
    private fun buildStationTimetable(
        timeTable: TimeTableResult,
        time: Long,
        clockwiseAdView: AdBannerView?,
        counterCWAdView: AdBannerView?,
    ): StationTimetable {
        val clockwise = timeTable.timeTable.filter { it.isClockwise }.toImmutableList()
        val counterCW = timeTable.timeTable.filter { !it.isClockwise }.toImmutableList()
        return StationTimetable(
            clockwise = clockwise,
            clockwiseNowPosition = clockwise.indexOfFirst { it.departureTime > time },
            clockwiseAd = clockwiseAdView?.let { TrainTimetableAd(it) },
            counterCW = counterCW,
            counterCWNowPosition = counterCW.indexOfFirst { it.departureTime > time },
            counterCWAd = counterCWAdView?.let { TrainTimetableAd(it) },
        )
    }
}
