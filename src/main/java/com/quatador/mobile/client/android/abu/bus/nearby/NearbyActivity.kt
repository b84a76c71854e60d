/*
 * Shows the stops and places near the user. onCreate passes each location update to
 * NearbyViewModel, and the Compose content draws its state below a source and a destination place
 * picker. Picking a place opens PassbyActivity at that place's coordinates. Picking a stop builds
 * its alert actions and shows them in a dialog driven by DialogState. Location collection runs in
 * lifecycleScope, so it ends when the activity is destroyed.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.directions2.PlaceViewAnalytics
import app.directions2.RoutePage
import app.nearby.ui.showPlaceView
import app.nearby.ui.showSrcPlaceView
import analytics.LogSource
import app.bus.theme.BusTheme
import app.alert.AlertItemBuilder
import app.dialog.ActionSheetFragment
import app.dialog.TripType
import app.location.LocationHelper
import app.location.LocationPermissionException
import app.location.LocationResult
import app.nearby.NearbyViewModel
import app.res.ResourceIds
import app.settings.AppSettings
import app.transit.Stop
import bus.ui.view.Action
import bus.ui.view.StopEvent
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import estimation.styledText
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch

/** The stops and places around the user (api/v4/nearby), from the device's location; the stop sheet opens on a stop. */
class NearbyActivity : AppCompatActivity() {

    /**
     * Decides what the dialog shows. It is kept with remember and not saved, so it goes back to
     * Hidden when the activity is recreated.
     */
    sealed class DialogState {
        object Hidden : DialogState()
        /**
         * A stop together with the actions AlertItemBuilder built for it, converted for the action
         * sheet.
         */
        data class Actions(val stop: Stop, val actions: ImmutableList<Action<TripType>>) : DialogState()
        /**
         * Set here only through the showNearbyDialog callback.
         */
        data class StopResult(val event: StopEvent) : DialogState()
    }

    /**
     * The factory runs on first access. estimationLimit gets REFRESH_SECONDS (30), and
     * noProviderText is the address-not-found string. The lambda turns an estimation payload into
     * plain text, dropping the styling that styledText adds.
     */
    private val viewModel: NearbyViewModel by viewModels {
        NearbyViewModel.NearbyViewModelFactory(
            noCache = true,
            isChinese = AppSettings.isChineseLocale(),
            estimationLimit = REFRESH_SECONDS,
            noProviderText = getString(ResourceIds.addressNotFound),
        ) { payload, isAlternate -> payload.styledText(this, isAlternate).toString() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(ResourceIds.nearbyIconDescription)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The view model observes the activity lifecycle itself.
        lifecycle.addObserver(viewModel)
        lifecycleScope.launch {
            LocationHelper.getLocationUpdates(true, "nearby", applicationContext).collect {
                // No location and disabled services both send null. A denied permission sends a
                // LocationPermissionException instead.
                when (it) {
                    is LocationResult.ValidLocation -> viewModel.onLocationChanged(it.location)
                    is LocationResult.PermissionDenied -> viewModel.onLocationError(LocationPermissionException())
                    is LocationResult.NoLocation -> viewModel.onLocationChanged(null)
                    is LocationResult.ServicesDisabled -> viewModel.onLocationChanged(null)
                }
            }
        }
        // Action sheet results are ignored on this screen.
        val actionCallback = object : ActionSheetFragment.ActionCallback {
            override fun onResult(result: String?) {}
        }
        // Separate trackers for the source view (true) and the destination view (false).
        val srcTracker = PlaceViewAnalytics(RoutePage.NearbyPage(true))
        val dstTracker = PlaceViewAnalytics(RoutePage.NearbyPage(false))
        setContent {
            BusTheme {
                // state is null until the view model posts its first value, and that null drives
                // the loading display.
                val state by viewModel.stateLiveData.observeAsState()
                var dialogState by remember { mutableStateOf<DialogState>(DialogState.Hidden) }
                val src by viewModel.displayPlace.observeAsState()
                val dst by viewModel.getSelectedDestination().observeAsState()
                Column {
                    // The source picker calls onPlaceSelected, while the destination picker calls
                    // selectPlace.
                    showSrcPlaceView(src, srcTracker, isSource = true) { viewModel.onPlaceSelected(it) }
                    Spacer(Modifier.height(8.dp))
                    showPlaceView(dst, dstTracker) { viewModel.selectPlace(it) }
                    // weight(1f) makes the results fill the height left under the two place views.
                    Box(Modifier.weight(1f)) {
                        // Choosing a stop only changes dialogState, and the dialog appears on the
                        // next recomposition.
                        showNearbyResult(
                            loading = state == null,
                            state = state,
                            logSource = LogSource.NearbyStops,
                            onPlaceSelected = { PassbyActivity.start(it.name, it.lon, it.lat, this@NearbyActivity) },
                            onStopSelected = { stop ->
                                val actions = AlertItemBuilder(this@NearbyActivity, stop).buildPrimaryAndSecondary()
                                dialogState = DialogState.Actions(stop, actions.map { it.toAction() }.toImmutableList())
                            }
                        )
                    }
                }
                // Placed after the Column so it draws on top of it. The three empty callbacks do
                // nothing, and the last callback replaces dialogState.
                showNearbyDialog(dialogState, actionCallback, {}, {}, {}) { dialogState = it }
            }
        }
    }

    /**
     * The up arrow finishes the activity and reports the navigation as handled.
     */
    override fun onSupportNavigateUp() = true.also { finish() }

    private companion object {
        const val REFRESH_SECONDS = 30
    }
}
