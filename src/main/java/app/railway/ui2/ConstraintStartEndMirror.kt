/*
 * Places a child on the start side of the anchor, between `other`'s end (12dp gap) and the
 * anchor's start (8dp gap), centered vertically on the anchor's bottom edge.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintStartEndMirror(
    private val anchor: ConstrainedLayoutReference,
    private val other: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(anchor.bottom)
        constrainAs.bottom.linkTo(anchor.bottom)
        // These horizontal links mirror ConstraintEndOfSibling: there the element follows the
        // anchor, here it sits before the anchor.
        constrainAs.start.linkTo(other.end, margin = 12.dp)
        constrainAs.end.linkTo(anchor.start, margin = 8.dp)
    }
}
