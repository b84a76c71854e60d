package bus.search.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holding one lambda instance means every caller passes the same value.
 */
object SearchTopBarComposables {
    // Empty actions slot of the search top app bar.
    val topBarLambda: @Composable RowScope.() -> Unit = {}
}
