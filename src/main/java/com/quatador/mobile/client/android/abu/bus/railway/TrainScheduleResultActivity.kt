/*
 * Shows the trains found by one schedule search and keeps their delay information refreshed while
 * the screen is visible. onCreate reads SearchParams from the intent and finishes at once when
 * they are absent. The search starts only on a fresh start, since the view model outlives
 * recreation and keeps its results. The view model's tab state and first-poll flag drive the
 * Compose screen. onStart and onStop pair refreshDelayInfo with cancelDelayInfoUpdate, so delay
 * updates run only while started. A train opens TrainInfoActivity with its number.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdUnitConfig
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import app.R
import app.bus.theme.BusTheme
import app.extensions.getWindowWidthDp
import app.railway.ui2.trainScheduleResultScreen
import bus.ui.actionbar.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import kotlinx.parcelize.Parcelize
import railway.TripDirection

/**
 * The trains between two stations around the chosen time, in tabs (all, reserved, local,
 * handicap), with the delays of the live board; a train opens its stops.
 */
class TrainScheduleResultActivity : AppCompatActivity() {

    /** A search of the home screen: the two station ids, departure or arrival, and the time. */
    @Parcelize
    data class SearchParams(
        val origin: String?,
        val destination: String?,
        val direction: TripDirection,
        val timestamp: Long
    ) : Parcelable

    /**
     * The factory needs an ad view factory bound to this activity and its lifecycle.
     */
    private val viewModel: TrainScheduleResultViewModel by viewModels {
        TrainScheduleResultViewModel.ViewModelFactory(adViewFactory = BusAdViewFactory(this, lifecycle))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = IntentCompat.getParcelableExtra(intent, EXTRA_PARAMS, SearchParams::class.java)
            ?: return finish()
        if (savedInstanceState == null) {
            // The arguments are origin and destination (null becomes an empty string), the search
            // time, the direction, the current time, the ad scenario, the window width in dp, and
            // 0 for the last parameter, where other screens pass the banner height in pixels.
            viewModel.search(
                params.origin.orEmpty(),
                params.destination.orEmpty(),
                params.timestamp,
                params.direction,
                System.currentTimeMillis(),
                AdUnitConfig.Scenario.Default,
                getWindowWidthDp(),
                0
            )
        }
        setContent {
            // EmptyTabsState is shown until the first emission.
            val state by viewModel.uiStateFlow.observeAsState(TrainScheduleResultViewModel.TabsState.EmptyTabsState)
            // Passed as a State rather than its value, so the screen itself reads when the first
            // polling finishes.
            val isFirstPollingFinished = viewModel.isFirstPollingFinished.observeAsState(false)
            BusTheme {
                Scaffold(
                    topBar = {
                        BusTopAppBar(title = getString(R.string.icon_wall_train_schedule), onBackClick = ::finish)
                    }
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        trainScheduleResultScreen(
                            state = state,
                            isFirstPollingFinished = isFirstPollingFinished,
                            onTrainPageSelected = {},
                            onTrainClicked = { TrainInfoActivity.start(this@TrainScheduleResultActivity, it.number) }
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each start refreshes with the current time, so returning to the screen updates the
        // delays.
        viewModel.refreshDelayInfo(System.currentTimeMillis())
    }

    override fun onStop() {
        super.onStop()
        // Stops the delay updates while the activity is not visible.
        viewModel.cancelDelayInfoUpdate()
    }

    companion object {
        private const val EXTRA_PARAMS = "search_params"

        fun start(context: Context, params: SearchParams) {
            context.startActivity(Intent(context, TrainScheduleResultActivity::class.java).putExtra(EXTRA_PARAMS, params))
        }
    }
}
