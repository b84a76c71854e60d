/*
 * Holds an observable account value and two callbacks, and renders one lazy-list item by passing
 * them unchanged to accountCategory from within a LazyItemScope.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

class AccountItemContent(
    private val account: State<PhoenixAccount?>,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        accountCategory(
            account,
            onAction1,
            onAction2
        )
    }
}
