/*
 * Shows a picker of get-on alarm lead times for a stop and schedules the chosen one. The picker
 * builds its labels from ON_OFFSETS, preselects the index of the last saved value and passes the
 * Stop in the dialog extras under the request key. listenGetOnAlarm, registered on the same key,
 * reads the Stop and the index back, saves the value and schedules the alarm. Both sides read
 * ON_OFFSETS by index, so reordering it changes what each label schedules.
 */
package app.alert

import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import app.dialog.CommonDialogFragment
import app.extensions.setFragmentResultListener
import app.extensions.showDialogSafely
import app.res.ResourceIds
import app.settings.SettingsHelper
import app.transit.Stop
import com.quatador.mobile.client.android.transit.bus.core.alarm.AlarmService

object GetOnAlarmDialog {
    /**
     * A negative entry is shown with the no-offset label and every other entry with the minutes
     * label. The chosen value is stored and scheduled as it is, including -1.
     */
    private val ON_OFFSETS = intArrayOf(-1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20)

    fun listenGetOnAlarm(appCompatActivity: AppCompatActivity, getOnRequestKey: String) {
        appCompatActivity.supportFragmentManager.setFragmentResultListener(
            getOnRequestKey,
            appCompatActivity
        ) {
            // A result without a Stop in its extras is dropped before anything is saved.
            val stop = (it.getParcelable<Parcelable>("BUNDLE_KEY_STOP") as? Stop) ?: return@setFragmentResultListener
            val which = CommonDialogFragment.getReturnSingleSelection(it, Int.MAX_VALUE)
            // Int.MAX_VALUE means the bundle held no selection, so nothing is scheduled.
            if (which != Int.MAX_VALUE) {
                val offset = ON_OFFSETS[which]
                // Saving first lets showGetOnAlarmPicker preselect this entry next time.
                SettingsHelper(appCompatActivity).lastGetOnAlarmMinutes = offset
                AlarmService.scheduleGetOnAlarm(appCompatActivity, stop, offset)
            }
        }
    }

    fun showGetOnAlarmPicker(activity: AppCompatActivity, stop: Stop, getOnRequestKey: String) {
        val lastGetOn = SettingsHelper(activity).lastGetOnAlarmMinutes
        // This stays 0 when the saved value matches no entry. For example, a saved 12 equals
        // neither 10 nor 15, so the first entry is preselected.
        var selected  = 0
        val labels = ArrayList<String>(ON_OFFSETS.size)
        ON_OFFSETS.forEachIndexed { index, i ->
            if (lastGetOn == i) {
                selected = index
            }
            // Any negative value gets the no-offset label rather than a minutes count.
            if (i < 0) {
                labels.add(activity.getString(ResourceIds.noOffsetLabel))
            } else {
                labels.add(activity.getString(ResourceIds.minutesLabel, i))
            }
        }
        val dialog = CommonDialogFragment.Builder(getOnRequestKey)
            .setTitle(stop.stopName).setSingleItems(labels, selected, true)
            .setPositiveText(activity.getString(ResourceIds.positiveLabel))
            .setNegativeText(activity.getString(ResourceIds.negativeLabel))
            .setExtras(Bundle().apply {
                putParcelable("BUNDLE_KEY_STOP", stop)
            })
            .setCancelable(true).build()
        dialog.showDialogSafely(activity.supportFragmentManager, "get_on_alarm")
    }
}
