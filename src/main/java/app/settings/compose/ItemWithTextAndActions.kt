/*
 * Stores four callbacks and a text string, and renders one lazy-list item by handing them to
 * textActionCategory in constructor order, with the text third.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemWithTextAndActions(
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val text: String,
    private val action3: () -> Unit,
    private val action4: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        textActionCategory(
            action1,
            action2,
            text,
            action3,
            action4
        )
    }
}
