package components

import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.BottomSheetValue

/**
 * How far the bottom sheet is open: 0 when collapsed, 1 when expanded, in between while it moves.
 */
val BottomSheetScaffoldState.currentFraction: Float
    get() = bottomSheetState.progress(BottomSheetValue.Collapsed, BottomSheetValue.Expanded)
