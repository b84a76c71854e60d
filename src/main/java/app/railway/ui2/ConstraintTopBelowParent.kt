/*
 * Places a child near the parent's top-end corner: 12dp below the parent's top, 16dp above the
 * anchor's top, and 16dp in from the parent's end.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintTopBelowParent(private val anchor: ConstrainedLayoutReference) :
    OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(constrainAs.parent.top, margin = 12.dp)
        constrainAs.bottom.linkTo(anchor.top, margin = 16.dp)
        // No start link is set, so the element hugs the end edge. Because top and bottom are both
        // linked, it is centered in the vertical space between them.
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 16.dp)
    }
}
