/*
 * Shows a list of tappable actions in a BusDialog and turns a chosen stop action into either a
 * screen launch or a StopEvent for the caller. busActionDialog renders each Action through
 * actionItemRow, and a row tap hands that action to the dismiss request that BusDialog supplies to
 * its content, alongside the onDismiss it was given. stopActionDialog builds on this. It reports
 * the chosen type name to an optional callback, checks permissions for reminders and starts
 * activities for navigation choices. It then passes onDismiss either a StopEvent or null.
 */
package bus.ui.view

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import app.alert.StopActionsHelper
import app.api.ApiUrls
import app.dialog.ActionSheetFragment
import app.dialog.TripType
import app.extensions.startActivitySafely
import app.extensions.showErrorDialog
import app.location.LocationHelper
import app.res.ValueIds
import app.transit.Stop
import android.widget.ImageView
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.quatador.mobile.client.android.transit.bus.bike.BikeActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import com.quatador.mobile.client.android.abu.bus.metro.MetroActivity
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.railway.RailwayActivity
import com.quatador.mobile.client.android.abu.bus.railway.StationTimetableActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import kotlinx.collections.immutable.ImmutableList

/**
 * Both button texts are empty, so a choice is made only through the content lambda, which uses
 * just the first of its four parameters.
 */
@Composable
fun <T> busActionDialog(
    title: String,
    dismissible: Boolean,
    actions: ImmutableList<Action<T>>,
    onDismiss: (Action<T>?) -> Unit
) {
    BusDialog(
        title = title,
        positiveText = "",
        negativeText = "",
        null,
        dismissible = dismissible,
        backCallback = true,
        onDismiss = onDismiss,
        content = { onDismissRequest, _, _, _ ->
            LazyColumn(
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // Keys are the index as a string, so they stay unique even when two actions are
                // equal, but a reordered list gives an existing key to a different action.
                items(
                    count = actions.size,
                    key = { index -> index.toString() }
                ) { index ->
                    val item = actions[index]
                    // The captured item is sent rather than the lambda's parameter, so the chosen
                    // Action itself reaches the dismiss request.
                    actionItemRow(action = item, onClick = { onDismissRequest(item) })
                }
            }
        }
    )
}

/**
 * Draws one row with an optional icon and a title. Action subtypes other than the three matched
 * here get no icon, and because the Text has no horizontal padding, their title starts at the
 * row's left edge.
 */
@Composable
private fun <T> actionItemRow(action: Action<T>, onClick: (Action<T>) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clickable { onClick(action) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The shared modifier gives every icon kind the same slot: 24dp plus 20dp on each side is
        // 64dp wide, and 24dp plus 14dp above and below is 52dp tall.
        val iconModifier = Modifier
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .size(24.dp)
        when (action) {
            is Action.DrawableAction -> {
                // An unspecified tint keeps the drawable's own colours instead of recolouring it.
                Icon(
                    painter = painterResource(id = action.drawableRes),
                    contentDescription = null,
                    modifier = iconModifier,
                    tint = Color.Unspecified
                )
            }

            is Action.IconAction -> {
                IconFontIcon.ShowIconFont(
                    modifier = iconModifier,
                    icon = action.icon,
                    tint = colorResource(ValueIds.actionIconColor),
                    contentDescription = null
                )
            }

            is Action.UrlAction -> {
                // The same placeholder is shown while loading and on failure.
                AndroidView(
                    factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.FIT_XY } },
                    modifier = iconModifier,
                    update = { view ->
                        Glide.with(view).load(action.url).apply {
                            // The placeholder is applied only when one is set, so an action
                            // without one shows nothing until the image loads.
                            action.placeHolder?.let { placeholder(it).error(it) }
                        }.into(view)
                    }
                )
            }

            else -> Unit
        }
        // A weight of 1f gives the title all the width left after the icon slot, so long titles
        // wrap instead of pushing past the row.
        Text(
            text = action.title,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 14.dp),
            color = colorResource(id = ValueIds.actionTextColor),
            fontSize = 16.sp,
            style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = true))
        )
    }
}

/**
 * Chooses a result for a stop from the tapped TripType. Reminder choices become permission
 * requests or alarms, add and delete choices become events, and navigation choices start an
 * activity and yield null.
 */
@Composable
fun stopActionDialog(
    stop: Stop,
    actions: ImmutableList<Action<TripType>>,
    callback: ActionSheetFragment.ActionCallback? = null,
    onDismiss: (StopEvent?) -> Unit,
) {
    val context = LocalContext.current
    busActionDialog(
        title = stop.stopName,
        dismissible = true,
        actions = actions,
    ) { item ->
        item?.payload?.getTypeName()?.takeIf(String::isNotEmpty)?.let {
            callback?.onResult(it)
        }
        // This when is used as a value, so every TripType subtype needs a branch here.
        val stopEvent = when (val tripType = item?.payload) {
            null -> null
            is TripType.CancelType -> null
            is TripType.ArrivalReminderType, is TripType.GetOffReminderType -> {
                // Reminders need both the exact alarm and the notification permission.
                val hasExactAlarmPermission = StopActionsHelper.hasExactAlarmPermission(context)
                val hasNotificationPermission =
                    NotificationManagerCompat.from(context).areNotificationsEnabled()

                // Notification permission is checked first. If both permissions are missing, only
                // a NotificationPermissionRequest is returned; if only the exact alarm permission
                // is missing, an AlarmPermissionRequest is returned.
                if (!hasExactAlarmPermission || !hasNotificationPermission) {
                    when {
                        !hasNotificationPermission -> StopEvent.NotificationPermissionRequest(stop = stop)
                        else -> StopEvent.AlarmPermissionRequest(stop = stop)
                    }
                } else {
                    // The else branch cannot be reached inside this outer branch and exists only
                    // to make the when complete.
                    when (tripType) {
                        is TripType.ArrivalReminderType -> StopEvent.GetOnAlarm(stop = stop)
                        is TripType.GetOffReminderType -> StopEvent.GetOffAlarm(stop = stop)
                        else -> null
                    }
                }
            }

            is TripType.TrainType -> {
                // StationTimetableActivity and BikeActivity take latitude first, while the
                // railway, pass-by and metro screens take longitude first.
                StationTimetableActivity.start(
                    context,
                    stop.lat,
                    stop.lon
                )
                null
            }

            is TripType.BikeType -> {
                BikeActivity.start(
                    context,
                    stop.lat,
                    stop.lon
                )
                null
            }

            is TripType.PassByBusesType -> {
                // Outside the region, the error dialog appears only when the context is an
                // Activity. The launch path instead casts the context directly.
                if (!LocationHelper.isInTaiwan(stop.lon, stop.lat)) {
                    (context as? Activity)?.showErrorDialog()
                } else {
                    PassbyActivity.start(
                        stop.stopName,
                        stop.lon,
                        stop.lat,
                        context as Activity
                    )
                }
                null
            }

            is TripType.HighSpeedRailType -> {
                RailwayActivity.start(
                    context,
                    stop.lon,
                    stop.lat
                )
                null
            }

            is TripType.ArrivalTimerType -> {
                // StopTimeCheckActivity is built from the whole Stop rather than from its
                // coordinates.
                context.startActivitySafely(
                    StopTimeCheckActivity.createIntent(
                        context,
                        stop
                    )
                )
                null
            }

            is TripType.MapType2 -> {
                RouteMapActivity.start(context, stop)
                null
            }

            is TripType.BusRouteType -> {
                RouteActivityV2.start(
                    context,
                    stop
                )
                null
            }

            is TripType.BusInfoType -> {
                // The browser opens the route info page built from the stop's routeKey.
                BrowserActivity.start(
                    context as Activity,
                    ApiUrls.getRouteInfoUrl(stop.routeKey)
                )
                null
            }

            is TripType.RoutePlanningType -> {
                DirectionsActivity.start(
                    context as Activity,
                    stop
                )
                null
            }

            is TripType.AddStopsType -> StopEvent.StopAdd(stop)

            is TripType.StopDelete -> StopEvent.StopDelete(tripType.groupId, stop)

            is TripType.MrtType -> {
                // Only the metro screen also receives a value from the TripType, its target.
                MetroActivity.start(
                    context,
                    stop.lon,
                    stop.lat,
                    tripType.target
                )
                null
            }
        }
        // onDismiss is called exactly once per choice, with null for cancel, for a null item and
        // for every branch that starts an activity.
        onDismiss(stopEvent)
    }
}
