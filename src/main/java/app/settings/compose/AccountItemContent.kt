package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.functions.ZeroArgFunction
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

/**
 * The account is held as State, so updates reach the category without rebuilding this holder.
 */
class AccountItemContent(
    private val account: State<PhoenixAccount>,
    private val onAction1: ZeroArgFunction<Unit>,
    private val onAction2: ZeroArgFunction<Unit>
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
