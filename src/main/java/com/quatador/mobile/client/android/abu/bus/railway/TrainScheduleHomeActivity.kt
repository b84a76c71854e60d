/*
 * Hosts the train schedule search screen in a Scaffold whose top bar closes the activity, and
 * opens TrainScheduleResultActivity with the SearchParams the screen produces. It also declares
 * ActivePicker, the set of dialogs or pickers the screen can show, and SelectedDateTime, which
 * derives hour, minute and display texts from one instant in the device's zone. Log events from
 * the screen are discarded.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import app.R
import app.bus.theme.BusTheme
import app.railway.ui.TrainScheduleHomeScreen
import bus.ui.actionbar.BusTopAppBar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The TRA schedule search: origin and destination, date and time, direction and the search
 * history; a search opens its result.
 */
class TrainScheduleHomeActivity : AppCompatActivity() {

    /** The dialog or picker the home screen shows. */
    enum class ActivePicker {
        /**
         * No dialog or picker is open.
         */
        None,
        OriginStationPicker,
        DestinationStationPicker,
        StationDataError,
        DateTimePicker,
        TimePicker,
        DeleteHistory
    }

    /** The chosen schedule time, in the device's time zone. */
    class SelectedDateTime(val millis: Long) {
        /**
         * Read once when the object is built, so later changes to the default zone do not affect
         * this instance.
         */
        val timeZone: TimeZone = TimeZone.getDefault()
        private val calendar = Calendar.getInstance(timeZone).apply { timeInMillis = millis }
        /**
         * Hour and minute come from the calendar in the captured zone. For example, millis 0 with
         * a zone of UTC+8 gives hour 8 and minute 0.
         */
        val hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY)
        val minute: Int get() = calendar.get(Calendar.MINUTE)
        /**
         * A new formatter is built on each read, using the default locale and the default zone at
         * that time. The (E) part adds the weekday name.
         */
        val dateText: String get() = SimpleDateFormat("yyyy/MM/dd (E)", Locale.getDefault()).format(millis)
        val timeText: String get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                Scaffold(
                    topBar = {
                        BusTopAppBar(title = getString(R.string.icon_wall_train_schedule), onBackClick = ::finish)
                    }
                ) { padding ->
                    androidx.compose.foundation.layout.Box(Modifier.padding(padding)) {
                        // Each search the screen emits starts a new result activity; this one
                        // stays on the back stack.
                        TrainScheduleHomeScreen(
                            logEvent = {},
                            onSearchClicked = { TrainScheduleResultActivity.start(this@TrainScheduleHomeActivity, it) }
                        )
                    }
                }
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TrainScheduleHomeActivity::class.java))
        }
    }
}
