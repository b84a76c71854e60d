/*
 * Draws the nearby-stops screen in Compose. One entry point shows whichever dialog the caller's
 * DialogState names, and the other shows a loader or the content for the current NearbyState. The
 * dialog path is a small state machine that the caller drives through onStateChange. An Actions
 * sheet moves to StopResult when it is dismissed with an event, or to Hidden without one.
 * StopResult goes back to Hidden once its dialog reports an event. The public functions only
 * forward to the private ones.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity.DialogState.Actions
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity.DialogState.Hidden
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity.DialogState.StopResult
import app.dialog.ActionSheetFragment.ActionCallback
import app.dialog.StopEvent
import app.dialog.StopPendingActionDialog
import app.extensions.startActivitySafely
import app.extensions.sendYi13nEvent
import app.bus.ui.BusMangoLoader
import analytics.LogSource
import app.transit.Place2
import app.transit.Stop
import app.nearby.ui.NearbyLocationsScreen
import app.nearby.ui.nearbyDirectionScreen
import app.nearby.ui.showNoLocationScreen
import bus.ui.view.stopActionDialog
import app.nearby.NearbyViewModel.NearbyState
import app.nearby.NearbyViewModel.NearbyState.DirectionsState
import app.nearby.NearbyViewModel.NearbyState.LocationsState
import app.nearby.NearbyViewModel.NearbyState.NoLocationState

@Composable
private fun NearbyDialog(
    state: NearbyActivity.DialogState,
    actionCallback: ActionCallback,
    onStopDone: () -> Unit,
    onStopAdded: () -> Unit,
    onStopPending: () -> Unit,
    onStateChange: (NearbyActivity.DialogState) -> Unit
) {
    // Hidden emits no composable, so setting the state to Hidden removes any dialog on the next
    // recomposition.
    when (state) {
        is Hidden -> {
            // do nothing
        }

        is Actions -> stopActionDialog(stop = state.stop, actions = state.actions, callback = actionCallback, onDismiss = {
            onStateChange(if (it != null) StopResult(it) else Hidden)
        })

        is StopResult -> {
            StopPendingActionDialog(state.event, state.event.stop) {
                // Idle and Delete events trigger no callback, but they still fall through to the
                // reset to Hidden below.
                when (it) {
                    is StopEvent.StopIdle, is StopEvent.StopDelete -> {
                    }

                    is StopEvent.StopDone -> onStopDone()
                    is StopEvent.StopAdded -> {
                        // A StopAdded event whose added flag is false is ignored, so onStopAdded
                        // fires only when added is true.
                        if (it.added) {
                            onStopAdded()
                        }
                    }

                    is StopEvent.StopPending -> onStopPending()
                }
                // This runs after every event, including the ignored ones, so the pending dialog
                // handles exactly one event before it closes.
                onStateChange(Hidden)
            }
        }
    }
}

@Composable
private fun NearbyResult(loading: Boolean?, state: NearbyState?, logSource: LogSource, onPlaceSelected: (Place2) -> Unit, onStopSelected: (Stop) -> Unit) {
    // A null loading flag counts as still loading, so the loader shows until the caller sets it to
    // false. The NearbyState is read only after that.
    when (loading) {
        null, true -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BusMangoLoader()
        }

        else -> {
            when (state) {
                is LocationsState -> {
                    NearbyLocationsScreen(places = state, onSelected = onPlaceSelected)
                }

                is DirectionsState -> {
                    nearbyDirectionScreen(directions = state, onStopClicked = { stop -> onStopSelected(stop) })
                }

                is NoLocationState -> {
                    // The context is read here during composition because LocalContext.current
                    // cannot be read inside the non-composable click lambda.
                    val context = LocalContext.current
                    showNoLocationScreen(
                        noLocation = state,
                    ) {
                        // The click opens settings only when the state asks for a permission
                        // request; otherwise it does nothing.
                        if (state.showPermissionRequest) {
                            sendYi13nEvent("bus_location_services") {
                                setSource(logSource)
                            }

                            // This builds an intent for this app's own details page in system
                            // settings, where its permissions can be changed. The package URI
                            // built from context.packageName selects which app's page opens.
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", context.packageName, null)
                            }
                            context.startActivitySafely(intent)
                        }
                    }
                }

                null -> {
                    // When loading has finished but there is no state yet, an empty Box leaves the
                    // area blank.
                    Box(Modifier)
                }
            }
        }
    }
}

@Composable
fun showNearbyDialog(state: NearbyActivity.DialogState, actionCallback: ActionCallback, onStopDone: () -> Unit, onStopAdded: () -> Unit, onStopPending: () -> Unit, onStateChange: (NearbyActivity.DialogState) -> Unit) {
    // This public entry point passes every argument unchanged to the private NearbyDialog.
    NearbyDialog(state, actionCallback, onStopDone, onStopAdded, onStopPending, onStateChange)
}

@Composable
fun showNearbyResult(loading: Boolean?, state: NearbyState?, logSource: LogSource, onPlaceSelected: (Place2) -> Unit, onStopSelected: (Stop) -> Unit) {
    // This public entry point passes every argument unchanged to the private NearbyResult.
    NearbyResult(loading, state, logSource, onPlaceSelected, onStopSelected)
}
