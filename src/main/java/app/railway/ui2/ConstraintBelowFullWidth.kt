/*
 * Constrains a ConstraintLayout child so that its bottom sits 4dp above the anchor's top and its
 * start and end link to the anchor's start and end.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintBelowFullWidth(private val anchor: ConstrainedLayoutReference) :
    OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        // Only the bottom is linked vertically, so the element stacks upward from the anchor
        // instead of stretching.
        constrainAs.bottom.linkTo(anchor.top, margin = 4.dp)
        constrainAs.start.linkTo(anchor.start)
        constrainAs.end.linkTo(anchor.end)
    }
}
