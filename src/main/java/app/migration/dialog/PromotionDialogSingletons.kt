/*
 * Holds shared Compose dialog content; content is an empty composable that draws nothing.
 */
package app.migration.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object PromotionDialogSingletons {
    // Empty dialog content
    val content: @Composable ColumnScope.(Boolean) -> Unit = { }
}
