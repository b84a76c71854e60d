package app.bus.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

/**
 * BusHorizontalPager
 * A pager that fires [onPageSettled] with the index of the page the user has finished swiping to,
 * skipping the initial emission on first composition.
 */

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BusHorizontalPager(modifier: Modifier = Modifier, pagerState: PagerState, key: ((index: Int) -> Any)? = null, onPageSettled: ((Int) -> Unit)? = null, pageContent: @Composable (Int) -> Unit,) {
    // Remembered across recompositions so only the very first settled page, the one shown on
    // entry, goes unreported.
    val skipFirst = remember { mutableStateOf(true) }

    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current settled page at start and then only when it changes, not
        // on every scroll frame.
        snapshotFlow(SettledPageGetter(pagerState))
            .collect(PageSettledCollector(onPageSettled, skipFirst))
    }

    HorizontalPager(state = pagerState, modifier = modifier, key = key, pageContent = { page -> pageContent(page) })
}
