/*
 * Constrains a child so that it lies 4dp below `above` and 12dp above the parent's bottom, and
 * horizontally inside `span` with a 16dp inset on each side.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintBetweenStartEnd(
    private val above: ConstrainedLayoutReference,
    private val span: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(above.bottom, margin = 4.dp)
        // Top and bottom are both linked and no height is set, so a wrapped element is centered in
        // the vertical gap between the two margins.
        constrainAs.bottom.linkTo(constrainAs.parent.bottom, margin = 12.dp)
        constrainAs.start.linkTo(span.start, margin = 16.dp)
        constrainAs.end.linkTo(span.end, margin = 16.dp)
    }
}
