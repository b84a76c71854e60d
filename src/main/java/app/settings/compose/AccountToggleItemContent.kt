/*
 * Wraps an observable account, a boolean toggle state and three callbacks, and renders one
 * lazy-list item by forwarding them to accountToggleCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

class AccountToggleItemContent(
    private val account: State<PhoenixAccount?>,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val toggleState: State<Boolean>,
    private val onAction3: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // Arguments go in constructor order, and the State objects themselves are passed rather
        // than their current values.
        accountToggleCategory(
            account,
            onAction1,
            onAction2,
            toggleState,
            onAction3
        )
    }
}
