/*
 * Compose rows for the breaking-news list: a shimmer placeholder while the first page loads, and a
 * centred loader while the next page is fetched. The placeholder's shape is a Path of rounded
 * rectangles, built in the lambda passed to ShimmerLoadingView.
 */
package app.breakingnews

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import app.bus.ui.BusMangoLoader
import app.ui.core.ShimmerLoadingView
import kotlinx.collections.immutable.persistentListOf

/**
 * Placeholder row shown while the first page loads: a shimmer over a thumbnail and two text lines.
 */
@Composable
internal fun LazyItemScope.showBreakingNewsLoadingItem() {
    ShimmerLoadingView(
        modifier = Modifier.fillMaxWidth().height(96.dp).padding(16.dp),
        indicatorWidth = 120f,
        indicatorColors = persistentListOf(Color.LightGray, Color.White, Color.LightGray)
    ) {
        val radius = CornerRadius(4.dp.toPx())
        // The thumbnail is a square as tall as the drawing height, and the text starts 12 dp to
        // its right.
        val thumb = size.height
        val textStart = thumb + 12.dp.toPx()
        val lineHeight = 14.dp.toPx()
        Path().apply {
            addRoundRect(RoundRect(0f, 0f, thumb, thumb, radius))
            addRoundRect(RoundRect(textStart, 0f, size.width, lineHeight, radius))
            // The second line starts one line height below the first and spans 60% of the text
            // width. For example, a text width of 200 px gives a 120 px line.
            addRoundRect(RoundRect(textStart, lineHeight * 2, textStart + (size.width - textStart) * 0.6f, lineHeight * 3, radius))
        }
    }
}

/**
 * Loader at the end of the list while the next page is fetched.
 */
@Composable
internal fun LazyItemScope.showLoadMoreItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        BusMangoLoader()
    }
}
