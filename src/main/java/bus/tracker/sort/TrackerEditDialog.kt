/*
 * Shows a dialog to create or edit a tracker, with two checked text inputs seeded from
 * licensePlate and alias. Both inputs write into one shared two-item entries list. That list
 * decides whether the positive button is on, through derivedStateOf, and is handed to the dialog
 * through updateState. A null clickedTracker means create mode, and onConfirm, passed as
 * onDismiss, marks the dialog clicked and forwards the tracker and entries to onSaveClicked.
 */
package bus.tracker.sort

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import tracker.Tracker
import state.TrackerEntry
import bus.ui.view.BusInput
import bus.ui.view.InputLimit
import kotlinx.collections.immutable.persistentListOf

/**
 * - 建立 tracker: 未輸入任何字串時, disable 確定按鈕
 * - 輸入超過字數限制, disable 確定按鈕.
 */
@Composable
fun TrackerEditDialog(
    clickedTracker: Tracker?,
    onSaveClicked: (Tracker?, List<TrackerEntry>?) -> Unit
) {
    val context = LocalContext.current
    // With no tracker given, the dialog is in create mode, which picks the title and makes both
    // entries start out invalid.
    val isCreated = clickedTracker == null
    // Once onConfirm sets this, positiveEnabled stays false, so the button cannot start a second
    // save.
    var isClicked by remember { mutableStateOf(false) }
    val title = if (isCreated) {
        context.getString(ResourceIds.tracker_create_title) // create
    } else {
        context.getString(ResourceIds.tracker_edit_title) // edit
    }
    val positiveText = context.getString(ResourceIds.tracker_dialog_positive)
    val negativeText = context.getString(ResourceIds.tracker_dialog_negative)

    // Keyed on the tracker and the callback, so the lambda is rebuilt only when either changes;
    // entries may be null and are passed on as received.
    val onConfirm = remember(clickedTracker, onSaveClicked) { { entries: List<TrackerEntry>? ->
        isClicked = true
        onSaveClicked(clickedTracker, entries) }
    }

    BusDialog(title, positiveText, negativeText, null, onDismiss = onConfirm) { _, _, buttonEnabler, updateState ->
        val entries = remember {
            mutableStateListOf(
                TrackerEntry(clickedTracker?.licensePlate ?: "", !isCreated),
                TrackerEntry(clickedTracker?.alias ?: "", !isCreated)
            )
        }

        // Example: in create mode, with text typed in the first input and the second still empty,
        // this gives true && false && true, so the button stays off.
        val positiveEnabled by remember {
            derivedStateOf {
                entries[0].isValid && entries[1].isValid && !isClicked
            }
        }
        buttonEnabler(positiveEnabled, isClicked)

        val scrollState = rememberScrollState()
        // A weight with fill false lets the column take at most the height left over, and the
        // scroll modifier lets its content scroll within that height.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, false)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BusInput(
                value = entries[0].text,
                helperText = context.getString(ResourceIds.tracker_description_hint), // hint
                labelText = context.getString(ResourceIds.tracker_description_label), // label
                validators = persistentListOf(
                        InputLimit.CountLimit(),
                        InputLimit.RequiredHint()
                    ),
                onValueChange = remember(updateState) { { text: String, isValid: Boolean ->
                    entries[0] = entries[0].copy(text, isValid)
                    // The element above is replaced with a copy rather than changed in place, so
                    // the state list records the write and positiveEnabled recomputes; the dialog
                    // then gets the whole live list.
                    updateState(entries)
                }}
            )
            Spacer(Modifier.height(12.dp))
            BusInput(
                value = entries[1].text,
                helperText = context.getString(ResourceIds.tracker_name_hint), // hint
                labelText = context.getString(ResourceIds.tracker_name_label), // label
                validators = persistentListOf(
                    object : InputLimit.RequiredLimit() {
                        // The required-field message is the field's own label string.
                        override fun describe(context: Context) =
                            context.getString(ResourceIds.tracker_name_label)
                    },

                    object : InputLimit.LengthLimit() {
                        // The too-long message is a fixed string, and limit plays no part in it.
                        override fun describeLength(context: Context, limit: Int) =
                            context.getString(ResourceIds.tracker_name_too_long)
                    }
                ),
                onValueChange = remember(updateState) { { text: String, isValid: Boolean ->
                    entries[1] = entries[1].copy(text, isValid)
                    updateState(entries)
                } }
            )
        }
    }
}
