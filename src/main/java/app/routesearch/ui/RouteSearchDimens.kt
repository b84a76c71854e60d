/*
 * Holds route-search spacing for Compose: a single 16 dp padding.
 */
package app.routesearch.ui

import androidx.compose.ui.unit.dp

internal object RouteSearchDimens {
    val padding = 16.dp
}
