/*
 * Places a child just after the anchor: its start is 8dp past the anchor's end, its end links to
 * `other`'s end, and it is centered vertically on the anchor's bottom edge.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintEndOfSibling(
    private val anchor: ConstrainedLayoutReference,
    private val other: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        // Top and bottom both link to the same line, so with the default bias the element's middle
        // lands on the anchor's bottom edge.
        constrainAs.top.linkTo(anchor.bottom)
        constrainAs.bottom.linkTo(anchor.bottom)
        constrainAs.start.linkTo(anchor.end, margin = 8.dp)
        constrainAs.end.linkTo(other.end)
    }
}
