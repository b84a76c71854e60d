/*
 * Shows a picker of get-off alarm distances for a stop and turns the chosen entry into a scheduled
 * alarm. showGetOffAlarmPicker reads the offset array from resources and preselects the entry that
 * matches the last saved value. It then shows a dialog under the given request key, with the Stop
 * in its extras. listenGetOffAlarm must be registered on the same key. It reads the Stop and the
 * chosen index back, saves that offset and schedules the alarm. Entries are matched by index, so
 * the offset array must stay in the same order as the label array.
 */
package app.alert

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import app.dialog.CommonDialogFragment
import app.extensions.setFragmentResultListener
import app.extensions.showDialogSafely
import app.res.ArrayIds
import app.res.ResourceIds
import app.settings.SettingsHelper
import app.transit.Stop
import com.quatador.mobile.client.android.transit.bus.core.alarm.AlarmService

object GetOffAlarmDialog {
    /**
     * Entry i holds the value for label i of GetOffAlarmLabels, and both the picker and the
     * listener index into it.
     */
    fun Context.getAlarmOffsets(): IntArray {
        return resources.getIntArray(ArrayIds.GetOffAlarmOffsets)
    }

    fun listenGetOffAlarm(appCompatActivity: AppCompatActivity, getOffRequestKey: String) {
        appCompatActivity.supportFragmentManager.setFragmentResultListener(
            getOffRequestKey,
            appCompatActivity
        ) {
            // A result without a Stop in its extras is ignored, so nothing is saved or scheduled.
            val stop = (it.getParcelable<Parcelable>("BUNDLE_KEY_STOP") as? Stop) ?: return@setFragmentResultListener
            // Int.MAX_VALUE is the default returned when the bundle carries no selection, and that
            // sentinel skips scheduling.
            val which = CommonDialogFragment.getReturnSingleSelection(it, Int.MAX_VALUE)
            if (which != Int.MAX_VALUE) {
                val offsets = appCompatActivity.getAlarmOffsets()
                val offset = offsets[which]
                // Saving comes before scheduling, so the next picker opens with this same entry
                // preselected.
                SettingsHelper(appCompatActivity).lastGetOffAlarmMeters = offset
                // Longitude is passed before latitude here.
                AlarmService.scheduleGetOffAlarm(appCompatActivity, stop, stop.lon, stop.lat, offset)
            }
        }
    }

    fun showGetOffAlarmPicker(activity: AppCompatActivity, stop: Stop, getOffRequestKey: String) {
        val lastAlarm = SettingsHelper(activity)
            .lastGetOffAlarmMeters
        val offsets = activity.getAlarmOffsets()
        val offsetDiff = offsets.indexOfFirst {
            it == lastAlarm
        }
        // When the saved value matches no entry, the first entry is preselected.
        val selected = if (offsetDiff != -1) {
            offsetDiff
        } else {
             0
        }
        val labels = activity.resources.getStringArray(ArrayIds.GetOffAlarmLabels).toList()
        val dialog = CommonDialogFragment.Builder(getOffRequestKey)
            .setSingleItems(labels, selected, true).setTitle(stop.stopName)
            .setPositiveText(activity.getString(ResourceIds.positiveLabel))
            .setNegativeText(activity.getString(ResourceIds.negativeLabel))
            .setExtras(Bundle().apply {
                putParcelable("BUNDLE_KEY_STOP", stop)
            })
            .setCancelable(true).build()
        dialog.showDialogSafely(activity.supportFragmentManager, "get_off_alarm")
    }
}
