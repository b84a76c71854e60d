/*
 * Shows the airport route lists from the LiveData of MelmeNiaViewModel, under a top bar whose back
 * action finishes the activity. The first tab shown comes from the loaded data's defaultIndex.
 * Every page change is saved through AppPreferences.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.livedata.observeAsState
import app.activity.AppPreferences
import app.activity2.BaseActivity
import app.bus.theme.BusTheme
import bus.ui.actionbar.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import melmenia.ui.AirportScreen

/**
 * The airport buses: a tab per airport of the route database, each with its routes; a route opens
 * the route screen. The tab chosen last is kept.
 */
class MelmeNiaActivity : BaseActivity() {

    private val viewModel: MelmeNiaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                // The value is null until the routes load, so tab 0 is selected at first.
                val airportRoutes = viewModel.routes.observeAsState().value
                Column {
                    BusTopAppBar(getString(R.string.icon_wall_airport), onBackClick = ::finish)
                    // The selected index is read from the data on each recomposition; tab changes
                    // are only written to preferences here.
                    AirportScreen(
                        airportRoutes = airportRoutes,
                        selectedIndex = airportRoutes?.defaultIndex ?: 0,
                        onPageSelected = { AppPreferences.setMelmeNiaTabIndex(it) },
                        onRouteClicked = { RouteActivityV2.start(this@MelmeNiaActivity, it) },
                    )
                }
            }
        }
    }
}
