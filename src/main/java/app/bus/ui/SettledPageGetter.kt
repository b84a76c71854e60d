/*
 * Exposes the pager's settled page as a plain function, so snapshotFlow can re-read it whenever it
 * changes.
 */
package app.bus.ui

import androidx.compose.foundation.pager.PagerState

internal class SettledPageGetter(private val pagerState: PagerState): () -> Int {

    override fun invoke(): Int = pagerState.settledPage
}
