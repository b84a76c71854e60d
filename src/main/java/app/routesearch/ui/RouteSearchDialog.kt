/*
 * Shows the dialog for the current ViewEvent on the route search screen, or nothing when the event
 * is null. Choices made in a dialog go out through the callback parameters, and most branches then
 * call requestDialogDismiss to hand control back. The route menu puts the route and its history
 * flag into a RouteSearchDialogPayload and switches on the payload type when an item is picked.
 * The account event starts the re-login flow only when the composition context is an
 * AppCompatActivity; otherwise that branch shows nothing.
 */
package app.routesearch.ui

import account.relogin.ReLoginResponder
import account.relogin.AccountValidateDialog
import account.relogin.startReLoginFlow
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.migration.dialog.PromotionDialog
import app.migration.dialog.SendRatingFeedbackDialog
import app.migration.dialog.ShowErrorDialog
import app.res.DrawableIds
import app.res.ResourceIds
import app.transit.FavoriteRoute
import bus.ui.view.Action
import bus.ui.view.busActionDialog
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeViewModel.ViewEvent
import com.quatador.mobile.client.android.abu.bus.ui.view.defaultSelectDialog
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import kotlinx.collections.immutable.persistentListOf

@Composable
fun RouteSearchDialog(
    action: ViewEvent?,
    onRouteDetailClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteTimeTableClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteMapClicked: (FavoriteRoute, Boolean) -> Unit,
    validateAccountResponder: ReLoginResponder,
    onReloginRequest: () -> Unit,
    onReloginFlowCompleted: (Boolean) -> Unit,
    requestMigration: () -> Unit,
    requestFeedBack: () -> Unit,
    requestSaveCityFilter: (Set<Int>) -> Unit,
    requestCleanHistory: () -> Unit,
    requestDialogDismiss: () -> Unit
) {

    when (action) {
        // With no pending event, nothing is composed.
        null -> Unit
        is ViewEvent.RouteEvent -> {
            val favoriteRoute = action.favoriteRoute
            val fromHistory = action.fromHistory
            // This is a three-entry menu titled with the route name. Each entry's payload carries
            // the same route and fromHistory, so the click handler reads them back from the picked
            // item.
            busActionDialog(
                title = favoriteRoute.route.routeName,
                dismissible = true,
                actions = persistentListOf(
                    Action.DrawableAction(
                        stringResource(id = ResourceIds.routeDetailOption),
                        RouteSearchDialogPayload(
                            favoriteRoute,
                            fromHistory,
                            RouteSearchDialogPayload.PayloadType.Detail
                        ),
                        DrawableIds.routeDetailIcon
                    ),
                    Action.DrawableAction(
                        stringResource(id = ResourceIds.routeTimeTableOption),
                        RouteSearchDialogPayload(
                            favoriteRoute,
                            fromHistory,
                            RouteSearchDialogPayload.PayloadType.TimeTable
                        ),
                        DrawableIds.timeTableIcon
                    ),
                    Action.DrawableAction(
                        stringResource(id = ResourceIds.routeMapOption),
                        RouteSearchDialogPayload(
                            favoriteRoute,
                            fromHistory,
                            RouteSearchDialogPayload.PayloadType.Map
                        ),
                        DrawableIds.routeMapIcon
                    )
                )

            ) {
                // A null item forwards no route action, but the dialog is dismissed in both cases.
                it?.let { item ->
                    val route = item.payload.favoriteRoute
                    val payloadFromHistory = item.payload.fromHistory
                    when (item.payload.type) {
                        RouteSearchDialogPayload.PayloadType.Detail -> onRouteDetailClicked(route, payloadFromHistory)
                        RouteSearchDialogPayload.PayloadType.TimeTable -> onRouteTimeTableClicked(route, payloadFromHistory)
                        RouteSearchDialogPayload.PayloadType.Map -> onRouteMapClicked(route, payloadFromHistory)
                    }
                }
                requestDialogDismiss()
            }
        }

        is ViewEvent.AccountEvent -> {
            (LocalContext.current as? AppCompatActivity)?.startReLoginFlow(
                step = action.event,
                responder = validateAccountResponder,
                onReloginRequest = onReloginRequest,
                onFlowCompleted = onReloginFlowCompleted
            )
        }

        is ViewEvent.CloseEvent -> {
            // No callback is passed here, so this branch never calls requestDialogDismiss.
            AccountValidateDialog()
        }

        is ViewEvent.PromotionEvent -> {
            PromotionDialog(action.popUp) {
                // Only Migration and SendMail trigger a request; any other action from the
                // promotion dialog just dismisses it.
                when (it) {
                    app.mailing.Action.Migration -> requestMigration()
                    app.mailing.Action.SendMail -> requestFeedBack()
                    else -> {}
                }
                requestDialogDismiss()
            }
        }

        is ViewEvent.CitySelectEvent -> {
            // options is a pair: first holds the choices to list, second the ids already selected.
            defaultSelectDialog(
                title = stringResource(id = ResourceIds.citySelectTitle),
                description = stringResource(id = ResourceIds.citySelectDescription),
                positive = stringResource(id = ResourceIds.citySelectConfirm),
                showDivider = true,
                options = action.options.first,
                currentSelectOptionIds = action.options.second
            ) {
                // A null or empty selection skips requestSaveCityFilter, so no filter is saved;
                // the dialog closes either way.
                if (it?.isNotEmpty() == true)
                    requestSaveCityFilter(it)
                requestDialogDismiss()
            }
        }

        is ViewEvent.DismissEvent -> {
            // This confirms clearing the search history. Only an explicit true answer calls
            // requestCleanHistory; false or null only dismisses.
            BusDialogDefaults.textDialog(
                title = stringResource(id = ResourceIds.clearHistoryTitle),
                positiveButtonText = stringResource(id = ResourceIds.clearHistoryConfirm)
            ) { isYes ->
                if (isYes == true) requestCleanHistory()
                requestDialogDismiss()
            }
        }

        is ViewEvent.ErrorEvent -> {
            // The error code is passed through to the dialog, and closing it only dismisses.
            ShowErrorDialog(
                action.errorCode
            ) { requestDialogDismiss() }
        }

        is ViewEvent.RetryEvent -> {
            // The retry event shows the rating feedback dialog, and closing it only dismisses.
            SendRatingFeedbackDialog { requestDialogDismiss() }
        }
    }

}
