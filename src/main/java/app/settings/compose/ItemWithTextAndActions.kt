package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.functions.ZeroArgFunction

class ItemWithTextAndActions(
    private val action1: ZeroArgFunction<Unit>,
    private val action2: ZeroArgFunction<Unit>,
    private val text: String,
    private val action3: ZeroArgFunction<Unit>,
    private val action4: ZeroArgFunction<Unit>
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // Arguments are positional: text goes third, between the two action pairs. Any reorder
        // must match textActionCategory's parameter order.
        textActionCategory(
            action1,
            action2,
            text,
            action3,
            action4
        )
    }
}
