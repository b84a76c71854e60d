/*
 * Shows the dialogs and one-step outcomes for a pending stop event and reports each result as an
 * app.dialog.StopEvent through onCompletion. StopPendingActionDialog picks the branch, and for
 * StopAdd, BusAddSingleStopDialog loads the group list from AddStopViewModel and turns the
 * dialog's final action into an add result. BusDialogContent shows a loader until the list is
 * Loaded, then a radio list whose row 0 is a text input for a new group name and whose other rows
 * are existing groups. Selection, input text and the limited flag live in Compose state inside
 * BusDialogContent and reach the dialog only through updateState and buttonEnabler.
 */
package app.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bus.stopselect.AddStopViewModel
import app.bus.stopselect.AddStopViewModel.AddStopListItem
import app.bus.stopselect.AddStopViewModel.AddStopListItem.ExistedGroup
import app.bus.stopselect.AddStopViewModel.AddStopListItem.NewGroup
import app.bus.ui.BusMangoLoader
import app.dialog.StopDialogAction.StopDialogClearAction
import app.dialog.StopDialogAction.StopDialogSelectAction
import app.dialog.StopDialogAction.StopDialogTextAction
import app.dialog.StopEvent.StopAdded
import app.dialog.StopEvent.StopDelete
import app.dialog.StopEvent.StopDone
import app.dialog.StopEvent.StopIdle
import app.dialog.StopEvent.StopPending
import app.extensions.launchSafely
import app.res.R
import app.transit.Stop
import bus.ui.view.BusInput
import bus.ui.view.BusRadioButton
import bus.ui.view.BusRadioButtonWithTail
import bus.ui.view.InputLimit
import bus.ui.view.StopEvent
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import kotlinx.collections.immutable.persistentListOf

@Composable
private fun BusAddSingleStopDialog(stop: Stop, viewModel: AddStopViewModel = viewModel(), onResult: (Result<List<FavoriteStop>>?) -> Unit) {
    val scope = rememberCoroutineScope()
    val state = viewModel.groupItems.observeAsState()
    val status = state.value?.status
    // The effect is keyed by status, so reload runs once while the status is NotLoadYet and is not
    // restarted by recompositions that keep that status.
    if (status == PreferenceStatus.NotLoadYet) LaunchedEffect(status) { viewModel.reload() }
    BusDialog(
        title = stop.stopName,
        positiveText = stringResource(R.string.bus_add),
        negativeText = "",
        null,
        dismissible = true,
        false,
        message = stringResource(R.string.optional_label),
        onDismiss = { action ->
            scope.launchSafely(
                onException = { onResult(null) }
            ) {
                // Any other action, or a null action, gives a null result, so onResult can receive
                // null without an exception being thrown.
                val result: Result<List<FavoriteStop>>? = when (action) {
                    is StopDialogSelectAction -> {
                        // The value read here as action.index is the groupId that BusDialogContent
                        // puts into StopDialogSelectAction.
                        viewModel.addStopToGroupResult(stop, action.index)
                    }
                    is StopDialogTextAction -> {
                        viewModel.addStopToNewGroupResult(stop, action.text)
                    }
                    is StopDialogClearAction, null -> {
                        null
                    }
                }
                // The lambda passed as onException reports null, so the caller gets one callback
                // whether the add succeeds, fails or throws.
                onResult(result)
            }
        },
        content = { onDismissRequest, titleElevationEnabler, buttonEnabler, updateState ->
            BusDialogContent(onDismissRequest, titleElevationEnabler, buttonEnabler, updateState, status, state)
        }
    )
}

@Composable
private fun ColumnScope.BusDialogContent(
    onDismissRequest: (StopDialogAction) -> Unit,
    titleElevationEnabler: (Boolean) -> Unit,
    buttonEnabler: (Boolean, Boolean) -> Unit,
    updateState: (StopDialogAction) -> Unit,
    status: PreferenceStatus?,
    state: State<PreferenceResult<List<AddStopListItem>>?>
) {
    // Holds the list index of the checked row, with -1 meaning nothing is checked; row 0 is the
    // new-group input and rows 1 and up are existing groups.
    val checkedIndex = remember { mutableStateOf(-1) }
    when (status) {
        null,
        PreferenceStatus.NotLoadYet,
        PreferenceStatus.Loading -> {
            // Reset the selection while the list is not ready
            writeIndex(checkedIndex, -1)
            // This runs on every composition while loading, so any earlier choice sent to the
            // dialog is cleared until the list is back.
            updateState(StopDialogClearAction)
            Box(Modifier.fillMaxHeight().fillMaxWidth(), contentAlignment = Alignment.Center) {
                BusMangoLoader(Modifier)
            }
        }

        PreferenceStatus.Loaded -> {
            val focusRequester = remember { FocusRequester() }
            val keyboardController = LocalSoftwareKeyboardController.current
            val focusManager = LocalFocusManager.current
            val lazyListState = rememberLazyListState()
            val isLimited = remember { mutableStateOf(false) }
            // The derived value changes only when its inputs do: with checkedIndex 2 the button is
            // enabled, and with checkedIndex 0 it depends only on the limited flag from BusInput.
            val isButtonEnable = remember { derivedStateOf { readIndex(checkedIndex) > 0 || readFlag(isLimited) } }
            val isListScrolled = remember {
                derivedStateOf {
                    // True only when the list is at rest and its first visible row is past row 0,
                    // which is when the input row has scrolled out of view.
                    !lazyListState.isScrollInProgress && lazyListState.firstVisibleItemIndex > 0
                }
            }
            // Each LaunchedEffect below is keyed by the index, so focus work runs once per change
            // of selection rather than on every recomposition.
            when (val index = readIndex(checkedIndex)) {
                -1 -> {
                    // do nothing default
                }

                0 -> {
                    // Index 0 is the text input row
                    LaunchedEffect(index) {
                        focusRequester.requestFocus()
                    }
                }

                else -> {
                    LaunchedEffect(index) {
                        // Focus is freed only while the input row is still in view; clearFocus and
                        // hide run in both cases.
                        if (!readEnabled(isListScrolled)) focusRequester.freeFocus()
                        focusManager.clearFocus(true)
                        keyboardController?.hide()
                    }
                }
            }
            // This runs on every composition, so the keyboard stays hidden for as long as the list
            // rests past its first row.
            if (readEnabled(isListScrolled)) keyboardController?.hide()
            val textValue = remember { mutableStateOf("") }
            // Checking the input row also sends the current text, so the dialog's pending action
            // matches what is typed even before any edit.
            fun selectIndex(id: Int) {
                writeIndex(checkedIndex, id)
                updateState(StopDialogTextAction(readText(textValue)))
            }
            // The first argument follows isButtonEnable, so the dialog's positive button is
            // updated on each composition.
            buttonEnabler(readEnabled(isButtonEnable), false)

            LazyColumn(
                modifier = Modifier
                    .weight(1f, false)
                    .imePadding(),
                state = lazyListState,
            ) {
                // An empty or missing data list shows no rows but keeps the Loaded layout.
                val items = state.value?.data ?: emptyList()
                // Keys are the row position, so rows are matched by place and not by group if the
                // list changes.
                itemsIndexed(items, key = { index, _ -> index.toString() }) { index, item ->
                    when (item) {
                        is NewGroup -> {
                            val checked = index == readIndex(checkedIndex)
                            Row(
                                Modifier.clickable { selectIndex(index) },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                BusRadioButtonWithTail(
                                    tailingContent = {
                                        Spacer(Modifier.width(8.dp))
                                        BusInput(
                                            value = readText(textValue),
                                            labelText = stringResource(R.string.bus_stop_input_hint),
                                            helperText = stringResource(R.string.pre_app_bar_current_account),
                                            validators = persistentListOf(
                                                InputLimit.RequiredHint(),
                                                InputLimit.CountLimit()
                                            ),
                                            focusRequester = focusRequester,
                                            onFocusChanged = { focused: Boolean ->
                                                if (focused) selectIndex(index)
                                            },
                                            onValueChange = { it, limited ->
                                                writeText(textValue, it)
                                                writeFlag(isLimited, limited)
                                                updateState(StopDialogTextAction(readText(textValue)))
                                            }
                                        )
                                    },
                                    selected = checked,
                                    onOptionSelected = { selectIndex(index) }
                                )
                            }
                        }

                        is ExistedGroup -> {
                            BusRadioButton(
                                option = item.groupName,
                                selected = index == readIndex(checkedIndex),
                                onOptionSelected = {
                                    writeIndex(checkedIndex, index)
                                    updateState(StopDialogSelectAction(item.groupId))
                                }
                            )
                        }

                        else -> {}
                    }
                }
            }
        }

        else -> {}
    }
}

/**
 * Reading value here inside composition or derivedStateOf registers the read, so changes to the
 * state cause recomposition or recomputation.
 */
private fun readIndex(state: MutableState<Int>): Int = state.value

private fun readEnabled(state: State<Boolean>): Boolean = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Maps each pending event to one outcome: StopPending for AlarmPermissionRequest, StopIdle after
 * either alarm dialog, StopDone or StopIdle after the notification prompt, StopAdded after the add
 * dialog, and a StopDelete carrying the same group and stop. Events not listed produce nothing.
 */
@Composable
fun StopPendingActionDialog(
    pendingAction: StopEvent,
    stop: Stop,
    onCompletion: (app.dialog.StopEvent) -> Unit
) {
    when (pendingAction) {
        is StopEvent.AlarmPermissionRequest -> {
            // onCompletion is called directly during composition, so it runs again on any
            // recomposition that still has this event.
            onCompletion(StopPending)
        }

        is StopEvent.GetOffAlarm -> {
            BusGetOffAlarmDialog(stop, onGetOffAlarmSelected = { onCompletion(StopIdle) })
        }

        is StopEvent.GetOnAlarm -> {
            BusGetOnAlarmDialog(stop, onGetOnSelected = { onCompletion(StopIdle) })
        }

        is StopEvent.NotificationPermissionRequest -> {
            // isSuccess is compared with true, so a null result is treated as failure and yields
            // StopIdle.
            NotificationPermissionDialog { isSuccess ->
                onCompletion(if (isSuccess == true) StopDone else StopIdle)
            }
        }

        is StopEvent.StopAdd -> {
            // StopAdded is true only for a non-null successful result, so a cancelled dialog, a
            // null result or a thrown exception all give false.
            BusAddSingleStopDialog(stop, onResult = { onCompletion(StopAdded(it?.isSuccess == true)) })
        }

        is StopEvent.StopDelete -> {
            // The delete is not confirmed here: the group id and stop are forwarded at once for
            // the caller to handle.
            onCompletion(StopDelete(pendingAction.groupId, pendingAction.stop))
        }

        else -> {}
    }
}
