package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.functions.ZeroArgFunction

/**
 * Holds three callbacks and forwards them positionally, so reordering constructor arguments
 * changes which slot each action fills.
 */
class ItemWithThreeActions(
    private val firstAction: ZeroArgFunction<Unit>,
    private val secondAction: ZeroArgFunction<Unit>,
    private val thirdAction: ZeroArgFunction<Unit>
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
