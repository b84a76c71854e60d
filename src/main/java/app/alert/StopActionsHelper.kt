/*
 * Connects a stop's action sheet to the screens and alarm pickers behind each action.
 * showStopActions registers listeners for the add-stop, get-off, get-on and
 * notification-permission request keys and for the sheet's own key. It then routes each clicked
 * TripType to its screen. showActionSheet shows the sheet with the Stop in its extras under that
 * sheet key, and the listener reads the Stop back to choose a branch. Alarm actions first check
 * exact-alarm and notification permission. They then open the get-off or get-on picker on the same
 * keys the listeners were registered with here.
 */
package app.alert

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.api.ApiUrls
import app.bus.stopselect.StopSelectFragment
import app.dialog.ActionItemBuilder
import app.dialog.SheetAction
import app.dialog.ActionSheetFragment
import app.dialog.TripType
import app.dialog.TripType.AddStopsType
import app.dialog.TripType.ArrivalReminderType
import app.dialog.TripType.ArrivalTimerType
import app.dialog.TripType.BikeType
import app.dialog.TripType.BusInfoType
import app.dialog.TripType.BusRouteType
import app.dialog.TripType.CancelType
import app.dialog.TripType.GetOffReminderType
import app.dialog.TripType.HighSpeedRailType
import app.dialog.TripType.MapType2
import app.dialog.TripType.MrtType
import app.dialog.TripType.PassByBusesType
import app.dialog.TripType.StopDelete
import app.dialog.TripType.RoutePlanningType
import app.dialog.TripType.TrainType
import app.extensions.ToastAction
import app.extensions.setFragmentResultListener
import app.extensions.setFragmentResultListenerWithCallbacks
import app.extensions.showDialogFragment
import app.extensions.showDialogSafely
import app.extensions.showErrorDialog
import app.extensions.showTypedToast
import app.location.LocationHelper
import app.res.ResourceIds
import app.transit.Stop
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

object StopActionsHelper {

    /**
     * fallback runs when notifications are enabled but exact alarms are not allowed. onRemove
     * receives the delete type's group id and the Stop. callback receives the clicked type's name,
     * or the cancel type's name from the second lambda.
     */
    fun showStopActions(activity: AppCompatActivity,
                        addStop: (() -> Unit)? = null,
                        fallback: (() -> Unit)? = null,
                        onRemove: ((Int, Stop) -> Unit)? = null,
                        callback: ActionSheetFragment.ActionCallback? = null) {
        // The add-stop listener is registered only when addStop is given.
        addStop?.let {
            addStopFragment(activity, it)
        }
        addGetOffAlarmAction(activity)
        addGetOnAlarmAction(activity)
        addNotificationPermissionAction(activity)

        // The first lambda handles a delivered result, and the second reports CancelType's name to
        // callback.
        activity.supportFragmentManager.setFragmentResultListenerWithCallbacks("bus_common_action_stop_actions", activity, {
            // A result missing either the Stop or the TripType returns before any branch or
            // callback runs.
            val stop = it["bus_common_bundle_stop"] as? Stop ?: return@setFragmentResultListenerWithCallbacks
            val extra = it["bundle_key_clicked_extra"] as? TripType ?: return@setFragmentResultListenerWithCallbacks
            // Alarm actions need both permissions. If notifications are disabled, the notification
            // request is shown even when exact alarms are also missing. fallback runs only when
            // notifications are on but exact alarms are not allowed.
            if (extra is GetOffReminderType || extra == ArrivalReminderType) {
                val context = activity.applicationContext
                val canExactAlarm = hasExactAlarmPermission(context)
                val hasNotificationPermission = NotificationManagerCompat.from(activity).areNotificationsEnabled()

                if (canExactAlarm && hasNotificationPermission) {
                    if (extra is GetOffReminderType) {
                        showGetOffAlarmDialog(activity, stop)
                    } else if (extra is ArrivalReminderType) {
                        showGetOnAlarmDialog(activity, stop)
                    }
                } else if (!hasNotificationPermission) {
                    showNotificationPermissionRequest(activity)
                } else {
                    fallback?.invoke()
                }
            } else if (extra is ArrivalReminderType) {
                val context = activity.applicationContext
                val canExactAlarm = hasExactAlarmPermission(context)
                val hasNotificationPermission = NotificationManagerCompat.from(activity).areNotificationsEnabled()

                if (canExactAlarm && hasNotificationPermission) {
                    showGetOnAlarmDialog(activity, stop)
                } else if (!hasNotificationPermission) {
                    showNotificationPermissionRequest(activity)
                } else {
                    fallback?.invoke()
                }
            } else if (extra is BusRouteType) {
                RouteActivityV2.start(activity, stop)
            } else if (extra is PassByBusesType) {
                val lon = stop.lon
                val lat = stop.lat
                // Pass-by buses open only for coordinates that pass the LocationHelper check, and
                // other coordinates show an error dialog.
                if (!LocationHelper.isInTaiwan(lon, lat)) {
                    activity.showErrorDialog()
                } else {
                    PassbyActivity.start(stop.stopName, lon, lat, activity)
                }
            } else if (extra is BusInfoType) {
                val url = ApiUrls.getRouteInfoUrl(stop.routeKey)
                BrowserActivity.open(activity, url)
            } else if (extra is ArrivalTimerType) {
                val intent = StopTimeCheckActivity.createIntent(activity, stop)
                activity.startActivity(intent)
            } else if (extra is AddStopsType) {
                addFavoriteDialog(activity, stop)
            } else if (extra is StopDelete) {
                // Removal is left to the caller, which receives the group id carried by the delete
                // type.
                onRemove?.invoke(extra.groupId, stop)
            } else if (extra is MapType2) {
                RouteMapActivity.start(activity, stop)
            } else if (extra is MrtType) {
                // The argument order differs between screens: MetroActivity and RailwayActivity
                // take longitude first, while StationTimetableActivity and BikeActivity take
                // latitude first.
                MetroActivity.start(activity, stop.lon, stop.lat, extra.target)
            } else if (extra is TrainType) {
                StationTimetableActivity.start(activity, stop.lat, stop.lon)
            } else if (extra is HighSpeedRailType) {
                RailwayActivity.start(activity, stop.lon, stop.lat)
            } else if (extra is BikeType) {
                BikeActivity.start(activity, stop.lat, stop.lon)
            } else if (extra == CancelType) {
                // cancel needs no action
            } else if (extra == RoutePlanningType) {
                DirectionsActivity.start(activity, stop)
            }
            // Types with an empty name are not reported to callback, even after their branch has
            // run.
            if (extra.getTypeName().isNotEmpty()) {
                callback?.onResult(extra.getTypeName())
            }
        }, {
            callback?.onResult(TripType.CancelType.getTypeName())
        })
    }

    /**
     * Below API 31 (Android 12) no grant is checked and this returns true. From API 31 on, it asks
     * AlarmManager, and a missing service counts as no permission.
     */
    fun hasExactAlarmPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager =
                context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.canScheduleExactAlarms() ?: false
        } else {
            true
        }
    }


    private fun addStopFragment(activity: AppCompatActivity, addStop: () -> Unit) {
        activity.supportFragmentManager.setFragmentResultListener("bus_common_action_add_stop", activity) {
            // readCreated can yield null, and only an explicit true runs addStop.
            if (StopSelectFragment.readCreated(it) == true) {
                addStop.invoke()
            }
        }
    }

    private fun addGetOffAlarmAction(activity: AppCompatActivity) {
        GetOffAlarmDialog.listenGetOffAlarm(activity, "bus_common_action_get_off_alarm")
    }

    private fun addGetOnAlarmAction(activity: AppCompatActivity) {
        GetOnAlarmDialog.listenGetOnAlarm(activity, "bus_common_action_get_on_alarm")
    }

    private fun addNotificationPermissionAction(activity: AppCompatActivity) {
        // Registers the listener for the key that showNotificationPermissionRequest later uses.
        PermissionRequester.registerResultListener(activity, null, "bus_common_request_notification_permission_request")
    }

    private fun addFavoriteDialog(activity: AppCompatActivity, stop: Stop) {
        // The dialog reports on bus_common_action_add_stop, the key that addStopFragment listens
        // on.
        activity.showDialogFragment(StopSelectFragment.create(stop, "bus_common_action_add_stop"), "fragment_dialog_addfavorite")
    }


    private fun showGetOffAlarmDialog(activity: AppCompatActivity, stop: Stop) {
        GetOffAlarmDialog.showGetOffAlarmPicker(activity, stop, "bus_common_action_get_off_alarm")
    }

    private fun showGetOnAlarmDialog(activity: AppCompatActivity, stop: Stop) {
        GetOnAlarmDialog.showGetOnAlarmPicker(activity, stop, "bus_common_action_get_on_alarm")
    }


    private fun showNotificationPermissionRequest(activity: AppCompatActivity) {
        PermissionRequester.showNotificationRequest(activity, "bus_common_request_notification_permission_request")
    }

    fun showActionSheet(stop: Stop, actions: List<ActionItemBuilder>, appCompatActivity: AppCompatActivity) {
        val actionRows = ArrayList<SheetAction>()
        // Each builder receives its list position as the row index.
        actions.forEachIndexed { index, actionItemBuilder ->
            actionRows.add(actionItemBuilder.createRow(index))
        }
        ActionSheetFragment.newInstance(
                "bus_common_action_stop_actions",
                stop.stopName,
                actionRows,
                extras = Bundle().apply {
                    // The Stop is stored under bus_common_bundle_stop, the key the showStopActions
                    // listener reads back.
                    putParcelable("bus_common_bundle_stop", stop)
                }).showDialogSafely(
            appCompatActivity.supportFragmentManager,
            "fragment_dialog_action"
        )
    }

    /**
     * Shows a persistent toast anchored on dialogView. Its action opens the system screen where
     * exact-alarm scheduling can be allowed for this app. That settings action exists only from
     * API 31, which is why the annotation is needed.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    fun AppCompatActivity.showExactAlarmPrompt(destViewId: Int, dialogView: View) {
        val msg = getString(ResourceIds.ExactAlarmMessage)
        val action = getString(ResourceIds.ExactAlarmAction)
        showTypedToast(
            msg, persistent = true, view = dialogView,
            action = ToastAction(action, {
                // The package: URI points the settings screen at this app's own package.
                val intent = Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")
                )
                startActivity(intent)
            })
        )
    }

}
