/*
 * Holds three callbacks and renders one lazy-list item by passing them, in constructor order, to
 * actionCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemWithThreeActions(
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        actionCategory(
            firstAction,
            secondAction,
            thirdAction
        )
    }
}
