package app.railway.ui

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.R
import app.bus.theme.BusTheme

/** Event names that the train schedule home screen reports through its logEvent. */
const val TrainStationButtonClickedKey = "switch"
const val TrainDirectionButtonClickedKey = "direction"
const val TrainSearchButtonClickedKey = "query"
const val TrainHistoryDeleteButtonClickedKey = "delete_history"
const val TrainHistoryItemClickedKey = "history"

/** The swap arrows between the origin and destination inputs. */
@Composable
fun SwapIcon(contentDescription: String?) {
    Icon(
        painter = painterResource(R.drawable.ic_pink_swap_icon),
        contentDescription = contentDescription,
        tint = BusTheme.localBusColors.current.accent
    )
}
