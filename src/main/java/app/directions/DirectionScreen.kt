/*
 * Shows the transit directions screen: a header for choosing places, time and options, then an
 * empty view or the route results, with a loading indicator and whichever dialog the current
 * dialog state selects. Places, routes, loading and errors come from DirectionsViewModel flows,
 * while the transit-mode flags, routing preference, search time and dialog state live in
 * remembered Compose state and are passed to fetchNavigation when a search is requested. Header
 * callbacks, route-result callbacks and view-model errors all act by setting one shared dialog
 * state. The trailing when block renders that dialog, and each dialog sets the state back to null
 * when it closes.
 */
package app.directions

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.R
import app.dialogs.ServiceUnavailableDialog
import app.extensions.OnLifecycleEvent
import app.extensions.showDialogFragment
import app.extensions.sendYi13nEvent
import app.place.PlaceSelection
import app.transit.Route
import app.settings.AppSettings
import app.settings.SecurityUtils
import app.style.ContainerStyle
import analytics.LogSource
import app.directions2.ViewTracker
import app.widget.LoadingIndicator
import app.widget.ScreenContainer
import com.google.maps.model.TransitMode
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import com.quatador.mobile.client.android.abu.bus.ui.view.showOptionsListDialog
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import java.util.Calendar
import kotlin.jvm.internal.Ref.IntRef

@Composable
fun DirectionScreen(
    srcPlaceViewYi13nSender: ViewTracker,
    dstPlaceViewYi13nSender: ViewTracker,
    initialSearchTime: Long,
    spaceId: LogSource,
    openGoogleMap: (Double, Double, Double, Double) -> Unit,
    gotoRouteActivity: (Route) -> Unit,
) {
    val context = LocalContext.current
    val viewModel: DirectionsViewModel = viewModel()
    val
        srcPlace by viewModel.srcPlace.collectAsState()
    val
        dstPlace by viewModel.dstPlace.collectAsState()
    val
        uiState by viewModel.uiState.collectAsState()

    val
        directionOptionDialog = stringResource(id = R.string.google_maps_key)
    var
        // Each of the three flags and the preference int is read once from the view model, with
        // true or 0 as the default, and is written back only by the ON_PAUSE handler below.
        isBusChecked by remember { mutableStateOf(viewModel.getFirstPrefFlag(true)) }
    var
        isMetroChecked by remember { mutableStateOf(viewModel.getSecondPrefFlag(true)) }
    var
        isTrainChecked by remember { mutableStateOf(viewModel.getThirdPrefFlag(true)) }
    var
        // 0 requests no routing preference. 1 and 2 map to fewer transfers and less walking in
        // getRoutingPreference.
        transitPreference by remember { mutableIntStateOf(viewModel.getPrefInt(0)) }
    val
        // The holder itself is kept so that RouteMapLauncher and RouteChooser can set the dialog
        // from outside this composable. The delegated var below reads and writes the same state.
        dialogStateHolder = remember { mutableStateOf<DialogState?>(null) }
    var
        dialogState by dialogStateHolder
    var
        // Starts at initialSearchTime. The date picker replaces only year, month and day, and the
        // time picker replaces only hour and minute.
        searchTimeMillis by remember { mutableLongStateOf(initialSearchTime) }
    val
        // The lambda is rebuilt on each recomposition, so it captures the current flag and
        // preference values that are saved on pause.
        lifecycleEventHandler: (LifecycleOwner, Lifecycle.Event) -> Unit =
        { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {viewModel.savePrefs(
                    isBusChecked,
                    isMetroChecked,
                    isTrainChecked,
                    transitPreference)
            }
        }
    OnLifecycleEvent(onEvent = lifecycleEventHandler)

    Column {
        // The fetch lambda passes the checked modes joined with "|" (none checked gives an empty
        // string), a zh-TW or en-US language tag, an empty string when no signature hash is
        // returned, and default names for unnamed places.
        DirectionScreenHeader(
            srcPlace,
            dstPlace,
            srcPlaceViewYi13nSender,
            dstPlaceViewYi13nSender,
            searchTimeMillis,
            spaceId,
            uiState.route.isNotEmpty(),
            onFetchNavigationClick = {
                viewModel.fetchNavigation(
                    viewModel.getPlaceLabel(srcPlace.placeData),
                    viewModel.getPlaceLabel(dstPlace.placeData),
                    directionOptionDialog,
                    SecurityUtils.getSignatureHashString(
                        context.packageManager, context.packageName,
                    ) ?: "",
                    context.packageName,
                    TravelMode.TRANSIT,
                    getTransitModes(isBusChecked, isMetroChecked, isTrainChecked).joinToString("|"),
                    if (AppSettings.isChineseLocale()) "zh-TW" else "en-US",
                    searchTimeMillis,
                    getRoutingPreference(transitPreference),
                    getPlaceName(context, srcPlace),
                    getPlaceName(context, dstPlace),
                    context
                )
            },
            onShareClick = {
                val shareText = uiState.route.buildShareText(
                    context,
                    srcPlace,
                    dstPlace
                )
                val shareChooser =
                    context.getString(R.string.share_chooser_title)
                val subject =
                    context.getString(R.string.share_subject,context.getString(R.string.app_name))

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }

                context.startActivity(Intent.createChooser(sendIntent, shareChooser))
            },
            showDateSelectDialog = { dialogState =
                DialogState.DatePicker },
            showTimeSelectDialog = { dialogState =
                DialogState.TimePicker },
            showOptionDialog = {
                dialogState =
                    DialogState.Options
            },
            requestSwapSrcAndDst = {
                viewModel.swapPlaces()
            },
            requestUpdateSrcPlace = {viewModel.setSrcPlace(it)},
            requestUpdateDstPlace = {viewModel.setDstPlace(it)},
        )

        // Collects the same uiState flow as above, so resultState and uiState hold the same value.
        val resultState by viewModel.uiState.collectAsState()
        val navigationResult = resultState.error
        ScreenContainer(style = ContainerStyle()) {
            Box(modifier = Modifier.fillMaxSize()) {
                // A non-dismissible error becomes an Error dialog, and a dismissible one becomes a
                // RouteConfirm dialog carrying both places' coordinates. This assignment runs on
                // every composition while error is non-null, so both dialogs call clearError when
                // they close.
                if (navigationResult != null) {
                    if (!navigationResult.isDismissible) {
                        dialogState = DialogState.Error(
                            stringResource(navigationResult.titleRes),
                            stringResource(navigationResult.messageRes)
                        )
                    } else {
                        dialogState = DialogState.RouteConfirm(
                            srcPlace.placeData.latitude,
                            srcPlace.placeData.longitude,
                            dstPlace.placeData.latitude,
                            dstPlace.placeData.longitude
                        )
                    }
                }
                // Loading is shown independently of the empty or result content below, so both can
                // appear at once.
                if (resultState.loading) {
                    LoadingIndicator(Modifier.align(Alignment.Center))
                }
                if (resultState.route.isEmpty()) {
                    EmptyViewContent(
                        Modifier.fillMaxSize().padding(30.dp),
                        R.drawable.ic_direction_empty,
                        stringResource(R.string.direction_empty_title),
                        stringResource(R.string.direction_empty_message)
                    )
                } else {
                    // RouteChooser is remembered per gotoRouteActivity, while a new
                    // RouteMapLauncher is built on each composition. Both write into
                    // dialogStateHolder.
                    DirectionResult(
                        resultState.route,
                        RouteMapLauncher(context, dialogStateHolder),
                        remember(gotoRouteActivity) { RouteChooser(gotoRouteActivity, dialogStateHolder) }
                    )
                }
            }
        }
    }

    // Only one dialog is rendered at a time. ServiceUnavailable is set by RouteMapLauncher,
    // FetchLoop by RouteChooser, and the rest by the header callbacks or the error branch above.
    when (val state = dialogState) {
        is DialogState.ServiceUnavailable -> ServiceUnavailableDialog {
            dialogState = null
        }
        is DialogState.FetchLoop -> {
            val
                // The list dialog is titled with the first route's name. A null or negative
                // selection only closes the dialog.
                directionChoiceDialogTitle = state.routes[0].routeName
            showOptionsListDialog(
                directionChoiceDialogTitle,
                true,
                state.items,
                selectedIndex = { i ->
                    if (i != null && i >= 0) {
                        gotoRouteActivity(state.routes[i])
                    }
                    dialogState = null
                }
            )
        }
        is DialogState.DatePicker -> {
            // now supplies the time zone that is used below to convert the picked date.
            val now = Calendar.getInstance()
            val datePicker = createDatePicker(now)
            datePicker.addOnPositiveButtonClickListener { selection ->
                trackDateEvent(spaceId, "save")
                val calendar = Calendar.getInstance()
                // The selection is shifted back by the zone offset at that instant. For example,
                // in a UTC+8 zone a selection at 00:00 UTC becomes 16:00 UTC the day before, which
                // is 00:00 local time on the picked date, so the local date fields read the picked
                // day.
                calendar.timeInMillis =
                    selection - now.timeZone.getOffset(selection)

                val submit = Calendar.getInstance()
                submit.timeInMillis = searchTimeMillis

                // Only the date fields are copied, so the previously chosen hour and minute stay.
                // For example, a search time of 18:30 plus a picked date three days later gives
                // 18:30 on that later date.
                submit.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
                submit.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
                submit.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH))

                searchTimeMillis = submit.timeInMillis
            }
            // Cancel only logs the action. Clearing the dialog state is left to the dismiss
            // listener.
            datePicker.addOnNegativeButtonClickListener {
                trackDateEvent(spaceId, "cancel")
            }
            datePicker.addOnDismissListener {
                dialogState = null
            }
            // The picker is shown as a dialog fragment, so the context must be an
            // AppCompatActivity. Otherwise nothing is shown.
            val activity = LocalContext.current as? AppCompatActivity
            if (activity != null) {
                activity.showDialogFragment(datePicker, "direction_date_picker")
            }
        }
        is DialogState.TimePicker -> {
            val timePicker = currentTimePicker()
            timePicker.addOnPositiveButtonClickListener {
                trackTimeEvent(spaceId, "save")
                val session = Calendar.getInstance()
                session.timeInMillis = searchTimeMillis
                // Keeps the stored date and replaces hour and minute. Seconds and milliseconds
                // from the previous search time are carried over.
                session.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                session.set(Calendar.MINUTE, timePicker.minute)
                searchTimeMillis = session.timeInMillis
            }
            timePicker.addOnNegativeButtonClickListener { trackTimeEvent(spaceId, "cancel") }

            timePicker.addOnDismissListener {
                dialogState = null
            }
            val activity = LocalContext.current as? AppCompatActivity
            if (activity != null) {
                activity.showDialogFragment(timePicker, "direction_time_picker")
            }
        }
        is DialogState.Options -> DirectionsOptionDialog(
            DirectionOptionResult(isBusChecked, isMetroChecked, isTrainChecked, transitPreference)
        ) { result ->
            if (result != null) {
                // A null result leaves the current choices unchanged. Either way the dialog then
                // closes.
                isBusChecked = result.transitBus
                isMetroChecked = result.transitMetro
                isTrainChecked = result.transitTrain
                transitPreference = result.routeType
            }
            dialogState = null
        }
        is DialogState.Error ->
            BusDialogDefaults.textDialog(
                title = state.title,
                positiveButtonText = stringResource(R.string.dialog_ok),
                negativeButtonText = "",
                message =  state.message,
                onButtonClick = {
                viewModel.clearError()
                dialogState = null
            }
            )
        is DialogState.RouteConfirm -> {
            // Confirming calls openGoogleMap with the stored coordinates. Either button clears the
            // view-model error and closes the dialog.
            val title = stringResource(R.string.open_google_maps_title)
            val text = stringResource(R.string.open_google_maps_message)
            BusDialogDefaults.textDialog(
                title = title,
                positiveButtonText = stringResource(R.string.dialog_confirm),
                negativeButtonText = stringResource(R.string.dialog_cancel),
                message = text,
                onButtonClick = {
                    if (it == true) openGoogleMap(
                        state.lat,
                        state.dstLat,
                        state.lng,
                        state.dstLng
                    )
                    viewModel.clearError()
                    dialogState = null
                }
            )
        }
        else -> {}
    }
}

/** Builds the plain text that shares these routes from [srcPlaceViewData] to [dstPlaceViewData]. */
fun List<DirectionsViewModel.DirectionRoute>.buildShareText(
    context: Context,
    srcPlaceViewData: PlaceSelection,
    dstPlaceViewData: PlaceSelection,
): String {
    // With no routes, the result is an empty string rather than the wrapping template.
    if (isEmpty()) {
        return ""
    }
    val srcName = getPlaceName(context, srcPlaceViewData)
    val dstName = getPlaceName(context, dstPlaceViewData)
    // routeNumber is incremented before use, so the first route's header shows 1.
    var routeNumber = 0
    // Step numbering restarts for every route and is shared with RouteStepFormatter
    val stepNumber = IntRef()
    val routesText = joinToString("") { result ->
        routeNumber++
        stepNumber.element = 0
        // The source always takes circled index 0. The formatter numbers the steps 1 to n and the
        // footer takes n+1, so a three-step route is numbered 0, 1, 2, 3 and then 4.
        val header = context.getString(
            R.string.share_route_header,
            routeNumber,
            result.timeRange,
            getCircledDigit(0),
            srcName
        )
        val steps = result.steps.joinToString("", transform = RouteStepFormatter(stepNumber, context))
        val footer = context.getString(
            R.string.share_route_footer,
            getCircledDigit(++stepNumber.element),
            dstName
        )
        header + steps + footer
    }
    // The outer template wraps the app name, both place names and all route blocks, which are
    // concatenated with no separator.
    return context.getString(
        R.string.share_routes_text,
        context.getString(R.string.app_name),
        srcName,
        dstName,
        routesText
    )
}

/** Returns the circled number for [index] 0..19, or an ideographic space otherwise. */
internal fun getCircledDigit(index: Int): String {
    val digits = arrayOf(
        "\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465", "\u2466", "\u2467", "\u2468",
        "\u2469", "\u246a", "\u246b", "\u246c", "\u246d", "\u246e", "\u246f", "\u2470", "\u2471", "\u2472",
        "\u2473"
    )
    // Any index outside 0..19 falls back to the space. This includes the destination of any route
    // with 19 or more steps, since the destination takes index n+1.
    return if (index >= 0 && index < 20) digits[index] else "\u3000"
}

/**
 * A null selection, or a null or empty display text, falls back to the default place-name string.
 */
private fun getPlaceName(context: Context, placeViewData: PlaceSelection?): String {
    val name = placeViewData?.displayText
    return if (name.isNullOrEmpty()) context.getString(R.string.place_name_default) else name
}

/**
 * 0 and any other unlisted value give null, so no routing preference is sent.
 */
private fun getRoutingPreference(preference: Int): TransitRoutingPreference? =
    when (preference) {
        1 -> TransitRoutingPreference.FEWER_TRANSFERS
        2 -> TransitRoutingPreference.LESS_WALKING
        else -> null
    }

/**
 * Modes are added in bus, subway, train order, so the joined string has a fixed order. With no
 * flag set, the array is empty.
 */
private fun getTransitModes(bus: Boolean, subway: Boolean, train: Boolean): Array<TransitMode> {
    val modes = ArrayList<TransitMode>()
    if (bus) {
        modes.add(TransitMode.BUS)
    }
    if (subway) {
        modes.add(TransitMode.SUBWAY)
    }
    if (train) {
        modes.add(TransitMode.TRAIN)
    }
    return modes.toTypedArray()
}

/**
 * Both date and time events go through here, so the action string is stored under the DATE extras
 * key in either case.
 */
private fun sendYi13nEvent(
    id: String,
    source: LogSource,
    dateString: String
) {
    sendYi13nEvent(id) {
        spaceId(source)
        extras(DateExtrasInitializer(dateString))
    }
}

/**
 * dateType is the button action, which is "save" or "cancel" at the call sites above.
 */
private fun trackDateEvent(source: LogSource, dateType: String) {
    sendYi13nEvent(
        id = "route_planning_date",
        source = source,
        dateString = dateType
    )
}

/**
 * timeType is likewise "save" or "cancel" from the time picker's buttons.
 */
private fun trackTimeEvent(source: LogSource, timeType: String) {
    sendYi13nEvent(
        id = "route_planning_time",
        source = source,
        dateString = timeType
    )
}
