/*
 * Loads and shows one train's stops, chosen by the train id passed to start. Without the id, the
 * activity finishes before any content is set. load asks the view model for the screen data in the
 * current language, sized for ads. It runs once on a fresh start and is reused as the retry
 * action, while the screen observes screenData.
 */
package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import adconfig.AdUnitConfig
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.livedata.observeAsState
import app.extensions.getWindowWidthDp
import app.settings.AppSettings
import app.trainschedule.TrainInfoScreen
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory

/**
 * One train's stops with their arrival and departure times; opened from a train of the schedule
 * result or of a station timetable.
 */
class TrainInfoActivity : AppCompatActivity() {

    private val viewModel: TrainInfoViewModel by viewModels {
        TrainInfoViewModel.Factory(adViewFactory = BusAdViewFactory(this, lifecycle))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val trainId = intent.getStringExtra(EXTRA_TRAIN_ID) ?: return finish()
        // The language code is "zh" under a Chinese locale and "en" otherwise.
        val lang = if (AppSettings.isChineseLocale()) "zh" else "en"
        val load = {
            viewModel.fetchTrainInfoScreenData(
                trainId, lang, AdUnitConfig.Scenario.Default, getWindowWidthDp(), resources.getDimensionPixelSize(AdBannerView.defaultHeightRes())
            )
        }
        // After recreation the view model still holds screenData, so nothing is fetched again.
        if (savedInstanceState == null) load()
        setContent {
            TrainInfoScreen(viewModel.screenData.observeAsState(), onRetryClicked = load)
        }
    }

    companion object {
        private const val EXTRA_TRAIN_ID = "train_id"

        /**
         * The id is stored as a string extra, which onCreate requires.
         */
        fun start(context: Context, trainId: String) {
            context.startActivity(Intent(context, TrainInfoActivity::class.java).putExtra(EXTRA_TRAIN_ID, trainId))
        }
    }
}
