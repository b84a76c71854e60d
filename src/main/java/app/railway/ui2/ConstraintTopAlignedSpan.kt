/*
 * Aligns a child's top with `first`'s top and centers it horizontally between `second`'s start and
 * end, with no margins.
 */
package app.railway.ui2

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.functions.OneArgFunction

internal class ConstraintTopAlignedSpan(
    private val first: ConstrainedLayoutReference,
    private val second: ConstrainedLayoutReference,
) : OneArgFunction<ConstrainScope, Unit> {
    override operator fun invoke(constrainAs: ConstrainScope) {
        // Only the top is linked vertically, so the element's height never affects where it
        // starts.
        constrainAs.top.linkTo(first.top)
        constrainAs.start.linkTo(second.start)
        constrainAs.end.linkTo(second.end)
    }
}
