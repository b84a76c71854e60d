/*
 * Bundles an optional modifier, scroll state and content padding for a lazy column; each is null
 * unless set.
 */
package bus.ui.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier

data class LazyColumnConfig(
    val modifier: Modifier? = null,
    val scrollState: LazyListState? = null,
    val contentPadding: PaddingValues? = null,
)
