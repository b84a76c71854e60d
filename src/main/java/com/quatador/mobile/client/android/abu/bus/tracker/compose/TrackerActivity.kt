/*
 * Shows the account's tracked buses in a Compose list and drives its dialogs from the view model's
 * state. The add and sort buttons and the bus list appear only while signed in. onStart re-reads
 * the sign-in state and, when signed in, reloads the view model; onStop stops its polling. A
 * dialog's result goes through save or change to a suspend view model call. A failed call goes to
 * handleError; a successful one goes to resetState.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import account.relogin.AccountValidateDialog
import app.activity2.BaseActivity
import app.bus.theme.BusTheme
import app.extensions.launchSafely
import app.migration.dialog.ShowErrorDialog
import app.res.R
import bus.tracker.sort.TrackerEditDialog
import bus.tracker.sort.TrackerFunctionDialog
import bus.tracker.sort.TrackerList
import bus.tracker.sort.showSortDialog
import bus.ui.actionbar.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.tracker.compose.TrackerViewModel.UiEvent
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import kotlinx.collections.immutable.toImmutableList
import state.TrackerEntry
import state.TrackerFunction
import tracker.Tracker

/**
 * Vehicle tracking: the buses of the account's bus group (a plate and its alias each), with the
 * state and estimate that the bus server gives for each, polled while the screen is shown. A bus is
 * added from the bar, edited or removed from its action dialog, and the list sorted from the bar.
 * Signed out, the screen asks for sign-in.
 */
class TrackerActivity : BaseActivity() {

    /**
     * The viewModels delegate scopes the view model to this activity, so it survives configuration
     * changes; the factory hands it POLLING_SECONDS as its interval.
     */
    private val viewModel: TrackerViewModel by viewModels { TrackerViewModel.Factory(POLLING_SECONDS) }
    /**
     * Lazy, so the manager is fetched on first use from a started activity rather than while
     * fields are still being initialised.
     */
    private val accountManager by lazy { PhoenixAccountManager.getInstance(this) }
    /**
     * Compose state, so setting it in onStart recomposes the bar, the list and the empty view; it
     * starts false, so nothing signed-in is drawn before onStart.
     */
    private val signedIn = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                // Until the LiveData has a value, the list is empty, and the event and error are
                // null.
                val buses by viewModel.busesLiveData.observeAsState(emptyList())
                val event by viewModel.state.observeAsState()
                val error by viewModel.errorLiveData.observeAsState()
                Scaffold(topBar = {
                    BusTopAppBar(getString(R.string.icon_wall_vehicle_tracking), actions = {
                        if (signedIn.value) {
                            // The click itself opens nothing: TrackerDialogs shows the empty edit
                            // dialog only once the state is UiEvent.Verified.
                            IconButton(onClick = { viewModel.verifyBusGroup() }) {
                                Icon(Icons.Filled.Add, getString(R.string.tracker_create_title))
                            }
                            // Likewise, the sort dialog appears only when the state is
                            // UiEvent.Confirmed.
                            IconButton(onClick = { viewModel.checkBusGroup() }) {
                                Icon(Icons.Filled.List, getString(R.string.tracker_manager_sort_title))
                            }
                        }
                    }, onBackClick = ::finish)
                }) { padding ->
                    TrackerList(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        trackers = buses.takeIf { signedIn.value }?.toImmutableList(),
                        emptyState = when {
                            // Signed out, trackers is null and the empty view is built from an
                            // AuthFail error whatever errorLiveData holds; signed in, it comes
                            // from the last error, or is null when there is none.
                            !signedIn.value -> BusEmptyView.EmptyState.fromError(PreferenceException("signed out", ErrorCode.AuthFail))
                            else -> error?.let { BusEmptyView.EmptyState.fromError(it) }
                        },
                        requestValidateAccount = { accountManager.loginFrom(this) },
                        onClick = viewModel::startFunction
                    )
                }
                // Placed beside the Scaffold so the dialogs draw over it; the current buses are
                // passed for the sort dialog.
                TrackerDialogs(event, buses)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every start, so coming back from sign-in updates the screen without
        // recreating it.
        signedIn.value = accountManager.isLoggedIn(this)
        if (signedIn.value) viewModel.reload()
    }

    override fun onStop() {
        super.onStop()
        // Paired with reload in onStart, so the bus server is polled only while the screen is
        // visible.
        viewModel.stopPolling()
    }

    @androidx.compose.runtime.Composable
    private fun TrackerDialogs(event: UiEvent?, buses: List<Tracker>) {
        // A dialog stays composed for as long as the state holds its event; a null or other event
        // shows none.
        when (event) {
            is UiEvent.Verified -> TrackerEditDialog(null, ::save)
            is UiEvent.Edit -> TrackerEditDialog(event.model, ::save)
            is UiEvent.Function -> TrackerFunctionDialog(event.model) { function, tracker ->
                when (function) {
                    TrackerFunction.EDIT -> viewModel.startEdit(tracker)
                    // Removal passes the plate, alias and id of the chosen tracker; the result is
                    // handled by change.
                    TrackerFunction.REMOVE -> change { viewModel.removeBus(tracker.licensePlate, tracker.alias, tracker.id) }
                    // A null function means the action dialog closed without a choice.
                    null -> viewModel.resetState()
                }
            }
            is UiEvent.Confirmed -> showSortDialog(buses.toImmutableList()) { indices, isConfirm ->
                if (isConfirm) change { viewModel.reorderBus(indices.toIntArray()) } else viewModel.resetState()
            }
            is UiEvent.AccountEvent -> AccountValidateDialog()
            is UiEvent.Error -> ShowErrorDialog((event.error as? PreferenceException)?.error ?: ErrorCode.Unspecified) {
                viewModel.resetState()
            }
            else -> {}
        }
    }

    /** The dialog's plate (its first field) and alias (its second) added, or put in place of the tracker's. */
    private fun save(tracker: Tracker?, entries: List<TrackerEntry>?) {
        // Null entries mean the edit dialog was cancelled; resetState's result is returned as this
        // method's Unit.
        if (entries == null) return viewModel.resetState()
        // At least two entries are needed: a dialog giving fewer would throw
        // IndexOutOfBoundsException here.
        val plate = entries[0].text
        val alias = entries[1].text
        change {
            // A null tracker comes from UiEvent.Verified and adds a bus. Otherwise the old and new
            // Bus share the tracker's id, and only alias and plate change; note that Bus takes the
            // alias before the plate.
            if (tracker == null) viewModel.addBus(plate, alias)
            else viewModel.updateBus(BusGroup.Bus(tracker.alias, tracker.licensePlate, tracker.id), BusGroup.Bus(alias, plate, tracker.id))
        }
    }

    private fun change(call: suspend () -> Result<List<BusGroup>>) {
        // Launched in lifecycleScope, so the call is cancelled if the activity is destroyed.
        lifecycleScope.launchSafely {
            // A failed Result hands its exception to handleError; a successful one has no
            // exception, so resetState runs.
            call().exceptionOrNull()?.let(viewModel::handleError) ?: viewModel.resetState()
        }
    }

    companion object {
        /** The view model polls the bus server every this many seconds. */
        private const val POLLING_SECONDS = 10L

        fun createIntent(context: Context) = Intent(context, TrackerActivity::class.java)
    }
}
