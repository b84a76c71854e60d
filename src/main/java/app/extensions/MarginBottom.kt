/*
 * Pairs an anchor view with a bottom margin in pixels; the margin defaults to zero.
 */
package app.extensions

import android.view.View
import androidx.annotation.Dimension

data class MarginBottom(
    val anchorView: View?,
    @Dimension(unit = Dimension.PX) val marginBottomPx: Int = 0
)
