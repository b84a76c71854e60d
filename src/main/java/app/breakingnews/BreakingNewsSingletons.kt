/*
 * Shared composable lambdas for the breaking news list: a top bar titled from a string resource, a
 * loading placeholder row and a load-more row.
 */
package app.breakingnews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import bus.ui.actionbar.BusTopAppBar

object BreakingNewsSingletons {
    val titleComposable: @Composable () -> Unit = {
        BusTopAppBar(title = stringResource(ResourceIds.breaking_news_title))
    }
    /**
     * The item index is ignored; each row renders the same placeholder.
     */
    val itemComposable: @Composable LazyItemScope.(Int) -> Unit = {
        showBreakingNewsLoadingItem()
    }
    val sectionComposable: @Composable LazyItemScope.() -> Unit = {
        showLoadMoreItem()
    }
}
