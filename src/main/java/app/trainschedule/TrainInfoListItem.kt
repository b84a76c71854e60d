package app.trainschedule

import androidx.compose.runtime.Immutable

/**
 * Any type of item displayed in the list in the Train Schedule screen.
 */
@Immutable
sealed interface TrainInfoListItem
