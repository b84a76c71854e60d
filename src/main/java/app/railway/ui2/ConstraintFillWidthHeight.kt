/*
 * Draws a strip exactly 4dp tall directly under `above` that stretches from `left`'s end to
 * `right`'s start, keeping 8dp clear on both sides.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import app.functions.OneArgFunction

internal class ConstraintFillWidthHeight(
    private val above: ConstrainedLayoutReference,
    private val left: ConstrainedLayoutReference,
    private val right: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(above.bottom)
        constrainAs.start.linkTo(left.end, margin = 8.dp)
        constrainAs.end.linkTo(right.start, margin = 8.dp)
        // The width is set by the links. For example, if left ends at 40dp and right starts at
        // 200dp, the width is 200 − 8 − (40 + 8) = 144dp. Only the top is linked, so the strip
        // hangs from `above`.
        constrainAs.width = Dimension.fillToConstraints
        constrainAs.height = Dimension.value(4.dp)
    }
}
