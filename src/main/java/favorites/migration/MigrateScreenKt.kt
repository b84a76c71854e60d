/*
 * Renders the favorites migration flow from a MigrationViewModel.UiState: a centered
 * BusMangoLoader while loading, then a branch on the loaded MigrationStatusApi status. Migrated
 * and NotNeeded statuses draw nothing and only hand control back through onMigrated or
 * onNotNeeded. A Failed status shows one of two dialogs, chosen by its cause, and routes the
 * button result to the matching callbacks, leaving navigation to the caller.
 */
package favorites.migration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.api.MigrationStatusApi
import app.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import app.res.ResourceIds

@Composable
private fun MigrateScreen(
    state: State<MigrationViewModel.UiState>,
    color: Color,
    onMigrated: () -> Unit,
    onNotNeeded: () -> Unit,
    onOverLimitConfirm: () -> Unit,
    onMigrateConfirm: () -> Unit,
    onMigrateCancel: () -> Unit,
) {
    // Reading state.value during composition makes this function recompose whenever the view model
    // publishes a new UiState.
    val uiState = state.value
    when (uiState) {
        is MigrationViewModel.UiState.Loading -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BusMangoLoader(color = color)
            }
        }

        is MigrationViewModel.UiState.Loaded -> {
            val status = uiState.status
            when (status) {
                is MigrationStatusApi.MigrationStatus.Migrated -> {
                    // Run as an effect keyed on the status, so it runs once while this status
                    // stays current.
                    LaunchedEffect(status) { onMigrated() }
                }

                is MigrationStatusApi.MigrationStatus.NotNeeded -> {
                    LaunchedEffect(status) { onNotNeeded() }
                }

                is MigrationStatusApi.MigrationStatus.Failed -> {
                    val cause = status.cause
                    // The over-limit dialog appears only when the cause is a PreferenceException
                    // whose error reports isOverLimit(); any other failure, including an exception
                    // wrapped by the view model's catch, gets the migrate prompt.
                    if (cause is PreferenceException && cause.error.isOverLimit()) {
                        // This dialog offers a single acknowledgement: its click calls
                        // onOverLimitConfirm whatever argument the dialog passes.
                        BusDialogDefaults.textDialog(
                            title = stringResource(ResourceIds.overLimitTitle),
                            message = stringResource(ResourceIds.overLimitMessage),
                            subMessage = "",
                            subMessageStrikeThrough = false,
                            positiveButtonText = stringResource(ResourceIds.overLimitButton),
                            onButtonClick = { onOverLimitConfirm() },
                        )
                    } else {
                        // The click argument is compared with true, so only an explicit true
                        // confirms; false or null both call onMigrateCancel.
                        BusDialogDefaults.textDialog(
                            title = stringResource(ResourceIds.migrateTitle),
                            message = stringResource(ResourceIds.migrateMessage),
                            subMessage = stringResource(ResourceIds.migrateSubMessage),
                            subMessageStrikeThrough = false,
                            positiveButtonText = stringResource(ResourceIds.migrateButton),
                            onButtonClick = { if (it == true) onMigrateConfirm() else onMigrateCancel() },
                        )
                    }
                }
            }
        }
    }
}
