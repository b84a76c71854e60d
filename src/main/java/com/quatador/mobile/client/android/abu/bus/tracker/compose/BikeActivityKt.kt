/*
 * Renders the tracker screen's dialogs from the view model's dialog state. TrackerDialogs picks
 * one dialog for each state. TrackerDetailDialog edits an existing tracker or creates a new one,
 * then hands back a Result, or null when the user cancels. Both composables call viewModel(), so
 * they get the same TrackerViewModel for the current owner and share its state. Most dialog
 * callbacks end by calling resetState, which closes the dialog.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import app.migration.dialog.PromotionDialog
import dialog.ShowErrorDialog
import entry.TrackerFunction
import app.extensions.launchSafely
import app.mailing.Action
import model.Tracker
import account.relogin.ReLoginFlow
import account.relogin.AccountValidateDialog
import bus.tracker.sort.TrackerEditDialog
import bus.tracker.sort.TrackerFunctionDialog
import sort.TrackerListEditDialog
import utils.ListUtils

//region Dialogs
@Composable
private fun TrackerDetailDialog(tracker: Tracker?, onResult: (Result<*>?) -> Unit) {
    val viewModel: TrackerViewModel = viewModel()
    val coroutineScope = LocalLifecycleOwner.current.lifecycleScope

    // The editor returns the current bus entries (null when creating) and the selected entries
    // (null when cancelled).
    TrackerEditDialog(tracker) { busEntries, trackerEntries ->
        if (trackerEntries != null) {
            // The view-model call runs in the lifecycle owner's coroutine scope, so onResult fires
            // after the edit finishes rather than during composition.
            coroutineScope.launchSafely {
                // An existing tracker is updated, otherwise a new one is created from the selected entries
                val result = if (busEntries != null) {
                    // The old bus is identified by route, stop and direction, while the new one
                    // takes the ids of the first two selected entries, so trackerEntries needs at
                    // least two items or indexing [1] throws.
                    val oldBus = RemoteBusGroup.BusGroup.Bus(busEntries.routeId, busEntries.stopId, busEntries.direction)
                    val newBus = RemoteBusGroup.BusGroup.Bus(
                        trackerEntries[0].id,
                        trackerEntries[1].id
                    )
                    viewModel.editBus(oldBus, newBus)
                } else {
                    viewModel.editBusById(trackerEntries[0].id, trackerEntries[1].id)
                }
                onResult(result)
            }
        } else {
            // A null selection means the user cancelled, and callers reset state on a null result.
            onResult(null)
        }
    }
}

@Composable
private fun TrackerDialogs(
    state: TrackerViewModel.DialogState?,
    onLoadingChanged: (Boolean) -> Unit,
    onEditFlagChanged: (Boolean) -> Unit,
    onStepSelected: (ReLoginFlow.ReLoginStep?) -> Unit,
    onFunctionSelected: ((TrackerFunction, Tracker) -> Unit)?,
    onMigrationConfirmed: () -> Unit
) {
    val viewModel: TrackerViewModel = viewModel()

    // Each state shows at most one dialog, and a null state shows nothing.
    when (state) {
        is TrackerViewModel.DialogState.Loading -> {
            TrackerDetailDialog(
                tracker = null,
            ) { result ->
                onLoadingChanged(result != null)
                if (result != null) {
                    // A Result is either success or failure, so exactly one of these two branches
                    // runs.
                    if (result.isSuccess) {
                        viewModel.showPromotion()
                    }
                    result.exceptionOrNull()?.let { viewModel.handleError(it) }
                } else {
                    viewModel.resetState()
                }
            }
        }

        is TrackerViewModel.DialogState.Failure -> {
            TrackerDetailDialog(
                tracker = state.tracker
            ) { result ->
                result?.exceptionOrNull()?.let {
                    viewModel.handleError(it)
                } ?: run {
                    viewModel.resetState()
                }
            }
        }

        is TrackerViewModel.DialogState.Selection -> {
            TrackerFunctionDialog(state.function, onFunctionSelected)
        }

        is TrackerViewModel.DialogState.TrackersEdit -> {
            val coroutineScope = LocalLifecycleOwner.current.lifecycleScope
            // The bus list is read once at composition, and an unset LiveData gives an empty list.
            val buses = viewModel.busesLiveData.value ?: emptyList()
            val busIds = ListUtils.toIds(buses)
            TrackerListEditDialog(busIds) { trackers, edit ->
                coroutineScope.launchSafely {
                    // The flag is reported first, trackers are removed only when editing, and
                    // state is reset either way.
                    onEditFlagChanged(edit)
                    if (edit) {
                        val trackerIds = trackers.toIntArray()
                        viewModel.removeTrackers(trackerIds)
                    }
                    viewModel.resetState()
                }
            }
        }

        is TrackerViewModel.DialogState.MigrationPrompt -> {
            PromotionDialog(state.popup) { actionId ->
                when (actionId) {
                    // Only the Migration action triggers the callback, but every action dismisses
                    // the prompt.
                    Action.Migration -> onMigrationConfirmed()
                    else -> {}
                }
                viewModel.resetState()
            }
        }

        is TrackerViewModel.DialogState.Dismissed -> {
            // This state only forwards the step to the caller and does not reset the state here.
            onStepSelected(state.step)
        }

        is TrackerViewModel.DialogState.Progress -> {
            AccountValidateDialog()
        }

        is TrackerViewModel.DialogState.ErrorState -> {
            val error = state.error
            // Any error that is not a PreferenceException, for example an IOException, is shown as
            // ErrorCode.Unspecified.
            val code = (error as? PreferenceException)?.error ?: ErrorCode.Unspecified
            ShowErrorDialog(code) { viewModel.resetState() }
        }

        null -> {}
    }
}
//endregion
