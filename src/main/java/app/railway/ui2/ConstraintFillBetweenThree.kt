/*
 * Fills the cell bounded by four references: vertically between `above`'s bottom and `below`'s
 * top, and horizontally from `left`'s end to `right`'s start with a 4dp gap on each side.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import app.functions.OneArgFunction

internal class ConstraintFillBetweenThree(
    private val above: ConstrainedLayoutReference,
    private val below: ConstrainedLayoutReference,
    private val left: ConstrainedLayoutReference,
    private val right: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(above.bottom)
        constrainAs.bottom.linkTo(below.top)
        constrainAs.start.linkTo(left.end, margin = 4.dp)
        constrainAs.end.linkTo(right.start, margin = 4.dp)
        // The width comes from the links rather than from the content. For example, if left ends
        // at 100dp and right starts at 300dp, the width is 300 − 4 − (100 + 4) = 192dp.
        constrainAs.width = Dimension.fillToConstraints
    }
}
