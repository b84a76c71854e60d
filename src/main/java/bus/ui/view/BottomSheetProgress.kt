/*
 * Maps a bottom sheet's state to an expansion fraction, from 0 when fully collapsed to 1 when
 * fully expanded.
 */
package bus.ui.view

import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
fun BottomSheetScaffoldState.bottomSheetProgress(): Float {
    if (bottomSheetState.currentValue == BottomSheetValue.Expanded
        && bottomSheetState.progress == 1f
    ) {
        return 1f
    }

    return when {
        bottomSheetState.currentValue == BottomSheetValue.Collapsed && bottomSheetState.progress == 1f -> 0f
        // When leaving Expanded, progress counts toward the other state, so it is inverted: a
        // progress of 0.25 gives 0.75.
        bottomSheetState.currentValue == BottomSheetValue.Expanded -> 1 - bottomSheetState.progress
        else -> bottomSheetState.progress
    }
}
