package app.trainschedule

import androidx.compose.runtime.Immutable
import gb.c_2

/**
 * All data needed by the Train Schedule Screen.
 */
@Immutable
data class TrainInfoScreenData(
    val fullName: String,
    val remark: String,
    val hasSchedules: Boolean,
    val listItems: c_2<TrainInfoListItem>,
)
