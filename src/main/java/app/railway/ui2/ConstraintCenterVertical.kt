/*
 * Centers a child vertically on the anchor and pins its start 16dp from the parent's start. The
 * end is left unlinked, so the element extends toward the end as wide as its content.
 */
package app.railway.ui2

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintCenterVertical(private val anchor: ConstrainedLayoutReference) :
    OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerVerticallyTo(anchor)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 16.dp)
    }
}
