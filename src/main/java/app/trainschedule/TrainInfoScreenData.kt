package app.trainschedule

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableList

/**
 * All data needed by the Train Schedule Screen.
 */
@Immutable
data class TrainInfoScreenData(
    val fullName: String,
    val remark: String,
    val hasSchedules: Boolean,
    val listItems: ImmutableList<TrainInfoListItem>,
)
