/*
 * Loads one train's details from a railway repository and publishes them through LiveData, either
 * as the raw repository result or as list-ready screen data. The screen-data path asks for the
 * train info and an optional ad view at the same time, then waits for both. It turns each schedule
 * into a list row and may place the ad among them. The nested factory passes the same repository
 * and ad factory to every ViewModel it builds.
 */
package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import adconfig.AdUnitConfig.Scenario as AdScenario
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.extensions.launchSafely
import app.trainschedule.AdListItem
import app.trainschedule.TrainInfoListItem
import app.trainschedule.TrainInfoScreenData
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.async
import railway.RailwayRepository
import railway.TrainInfo

class TrainInfoViewModel(
    private val repository: RailwayRepository,
    private val adViewFactory: BusAdViewFactory?
) : ViewModel() {

    /**
     * Holds the repository result unchanged, and only fetchTrainInfo writes it, so it is separate
     * from the screen data.
     */
    private val _trainInfo = MutableLiveData<Result<TrainInfo>>()
    val trainInfo: LiveData<Result<TrainInfo>>
        get() = _trainInfo

    private val _screenData = MutableLiveData<Result<app.trainschedule.TrainInfoScreenData>>()
    val screenData: LiveData<Result<TrainInfoScreenData>>
        get() = _screenData

    fun fetchTrainInfo(trainId: String, lang: String) {
        viewModelScope.launchSafely {
            _trainInfo.value = repository.getTrainInfo(trainId, lang)
        }
    }

    /**
     * Fetches train info and ad concurrently.
     * Combines both results into the screen data.
     */
    fun fetchTrainInfoScreenData(
        trainId: String,
        lang: String,
        adScenario: AdScenario,
        width: Int,
        height: Int,
    ) {
        viewModelScope.launchSafely {
            // Launch both requests concurrently
            val trainInfoDeferred = async {
                repository.getTrainInfo(trainId, lang)
            }
            val adDeferred = async {
                try {
                    // When adViewFactory is null this yields null, and any exception from create
                    // also becomes null, so an ad problem never fails the screen.
                    adViewFactory?.create(
                        scenario = adScenario,
                        widthDp = width,
                        height = height,
                        onLoaded = null
                    )
                } catch (e: Exception) {
                    null
                }
            }

            // Wait for both
            val trainInfoResult = trainInfoDeferred.await()
            // Both requests are awaited before anything is built, so a slow ad delays the whole
            // screen.
            val adView = adDeferred.await()

            // Build screen data
            val screenDataResult = if (trainInfoResult.isSuccess) {
                val trainInfo = trainInfoResult.getOrThrow()

                // Build list items with ad inserted after first 3 items
                val schedules = trainInfo.schedules.map {
                    // Every row gets the same accessibility text, and its times come from toString
                    // on the schedule's values.
                    app.trainschedule.TrainScheduleItem(
                        trainName = trainInfo.fullName,
                        arrivalTime = it.arrivalTime.toString(),
                        departureTime = it.departureTime.toString(),
                        a11yContentDescription = "Train schedule",
                        schedule = it
                    )
                }
                val items = ArrayList<TrainInfoListItem>()

                items.addAll(schedules)
                // The ad goes at index min(size, 3). With 5 schedules it lands at index 3, after
                // the first three, and with 2 schedules it lands at index 2, at the end. With 0
                // schedules it is the only item, while hasSchedules is false.
                adView?.let { items.add(minOf(schedules.size, 3), AdListItem(it)) }

                Result.success(
                    TrainInfoScreenData(
                        fullName = trainInfo.fullName,
                        remark = trainInfo.remark,
                        hasSchedules = schedules.isNotEmpty(),
                        listItems = items.toImmutableList()
                    ))
            } else {
                // Any train-info failure becomes this one generic exception, whatever the ad
                // outcome; the unused ad is destroyed.
                adView?.destroy()
                Result.failure(Exception("Failed to fetch train info"))
            }

            // Each call replaces the previous value, so overlapping calls leave whichever finished
            // last.
            _screenData.value = screenDataResult
        }
    }

    companion object

    /**
     * The repository defaults to a new RailwayRepository. modelClass is not checked, so the cast
     * holds only when a TrainInfoViewModel is requested.
     */
    class Factory(
        private val repository: RailwayRepository = RailwayRepository(),
        private val adViewFactory: BusAdViewFactory?
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TrainInfoViewModel(
                repository,
                adViewFactory
            ) as T
        }
    }
}
