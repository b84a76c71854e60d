/*
 * Renders a horizontally scrolling row of text tabs bound to a PagerState, where the pager's
 * current page picks the highlighted tab and drives the indicator. ComposeTabLayout first clears
 * the material minimum tab width, then picks text metrics from the IndicatorStyle and builds each
 * tab with a click handler that scrolls the pager. The indicator modifier slides and resizes the
 * bar with interpolateTabDp using the pager's offset fraction, while tabWidth fixes or caps each
 * title's width from the measured container width.
 */
package app.bus.ui

import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.TabPosition
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.NoInspectorInfo
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.extensions.launchSafely
import app.res.ValueIds
import app.settings.SettingsHelper.FontSize
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.collections.immutable.ImmutableList
import kotlin.math.abs

// Drops the material ScrollableTabRow minimum tab width via reflection
@VisibleForTesting
fun zeroTabRowMinWidth() = runCatching {
    // Writes 0f into the static field through reflection, so tabs can be narrower than the
    // material minimum; any missing class or field is captured by runCatching rather than thrown.
    Class.forName("androidx.compose.material.TabRowKt").getDeclaredField("ScrollableTabRowMinimumTabWidth").run {
        isAccessible = true
        set(null, 0.0f)
    }
}

@Composable
fun ComposeTabLayout(
    modifier: Modifier = Modifier,
    tabStyle: IndicatorStyle,
    titles: ImmutableList<String>,
    backgroundColor: Color = MaterialTheme.colors.secondary,
    pagerState: PagerState,
    bordered: Boolean = false // 控制是否需要边框
) {
    // Runs on every composition; a failure is only logged, and the row then keeps the library's
    // default minimum tab width.
    zeroTabRowMinWidth().onFailure { error ->
        Log.error(
            "ComposeTabLayout",
            "Failed to set material tab row min width to zero",
            error
        )
    }

    val scope = rememberCoroutineScope()
    // LegacyStyle scales the font with the app font setting (20, 24 or 28) but keeps line height
    // at 8 for all three, while BusStyle takes both values from the theme's tabTitle style.
    val (textSize, lineHeight) = when (tabStyle) {
        IndicatorStyle.LegacyStyle -> {
            when (BusTheme.localTextSize.current.appFontSize) {
                FontSize.Normal -> BusTheme.getTextSp(20) to BusTheme.getTextSp(8)
                FontSize.Large -> BusTheme.getTextSp(24) to BusTheme.getTextSp(8)
                FontSize.Huge -> BusTheme.getTextSp(28) to BusTheme.getTextSp(8)
            }
        }

        IndicatorStyle.BusStyle -> {
            BusTheme.localTextSize.current.tabTitle
                .fontSize to BusTheme.localTextSize.current.tabTitle.lineHeight
        }
    }

    // BoxWithConstraints supplies maxWidth, which tabWidth needs to split or cap each title's
    // width.
    BoxWithConstraints {
        ScrollableTabRow(
            selectedTabIndex = pagerState.currentPage,
            modifier = modifier
                .wrapContentHeight()
                .fillMaxWidth(),
            backgroundColor = backgroundColor,
            edgePadding = if (titles.size>2) tabStyle.refreshOffset else 0.dp,
            indicator = { tabPositions ->
                Box(
                    Modifier
                        .tabIndicatorOffset(
                            tabPositions,
                            tabStyle.strokeWidth,
                            tabStyle.indicatorSize,
                            tabStyle.strokeGap,
                            pagerState.currentPage,
                            pagerState.currentPageOffsetFraction
                        )
                        .background(
                            colorResource(id = ValueIds.value21),
                            tabStyle.indicatorShape
                        )
                )
            },
            tabs = {
                val edge = tabStyle.edgeMargin
                val dist = if (titles.size>2) tabStyle.pullDistance/2 else 0.dp
                titles.forEachIndexed { index, title ->
                    val currentTab = pagerState.currentPage == index
                    // Selection is never set here directly: a click only animates the pager, and
                    // the highlight follows pagerState.currentPage once it changes.
                    Box(
                        modifier = Modifier
                            .wrapContentHeight()
                            .heightIn(
                                min = 44.dp,
                            )
                            .clickable(
                                onClickLabel = title
                            ) {
                                scope.launchSafely {
                                    pagerState.animateScrollToPage(index)
                                }
                            }
                            .padding(start = dist,end = dist), // tabContent marge
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The selected tab and the indicator share the same colour resource, and
                        // unselected tabs use a second one.
                        val color = when (currentTab) {
                            true -> colorResource(id = ValueIds.value21)
                            else -> colorResource(id = ValueIds.value19)
                        }

                        val style = when (tabStyle) {
                            // A null weight leaves the Text default, so legacy tabs never change
                            // weight on selection.
                            IndicatorStyle.LegacyStyle -> null  // 旧样式不加粗
                            IndicatorStyle.BusStyle -> {
                                when (currentTab) {
                                    true -> FontWeight.Bold   // 加粗
                                    else -> FontWeight.Normal
                                }
                            }
                        }

                        // When bordered is true, the red border marks the padded box and the green
                        // one marks the content inside the padding; otherwise both borders are
                        // transparent but still take 1dp each.
                        Text(
                            modifier = Modifier
                                .border(1.dp,  if (bordered) Color.Red else Color.Transparent)
                                .padding(
                                    start = edge,
                                    end = edge,
                                    top = tabStyle.dragThreshold,
                                    bottom = tabStyle.maxDistance
                                )
                                .border(1.dp, if (bordered) Color.Green else Color.Transparent)
                                .tabWidth(
                                    style = tabStyle,
                                    edge = edge,
                                    tabCount = titles.size,
                                    maxWidth = this@BoxWithConstraints.maxWidth
                                )
                                .wrapContentHeight(align = Alignment.CenterVertically),
                            text = title,
                            color = color,
                            textAlign = TextAlign.Center,
                            fontSize = textSize,
                            fontWeight = style,
                            lineHeight = lineHeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        )
    }

}


/**
 * Positions the bar from the tab at currentPage, blended toward its neighbour by pageOffset, so it
 * moves continuously while the pager is swiped.
 */
private fun Modifier.tabIndicatorOffset(
    tabPositions: List<TabPosition>,
    strokeWidth: Dp,
    indicatorSize: Dp?,
    strokeGap: Dp,
    currentPage: Int,
    pageOffset: Float
): Modifier = composed(
    inspectorInfo = if (isDebugInspectorInfoEnabled) {
        {
            name = "tabIndicatorOffset"
            // The inspector reports only the settled tab's position, not the interpolated one.
            value = tabPositions[currentPage]
        }
    } else {
        NoInspectorInfo
    }
) {
    // With a fixed indicatorSize the bar is centred on each tab, e.g. left 100dp, right 200dp and
    // size 20dp give 150 - 10 = 140dp; without it the bar starts at the tab's left edge.
    val nextindicatorOffset = interpolateTabDp({ index ->
        if (indicatorSize == null) {
            tabPositions[index].left
        } else {
            (tabPositions[index].left + tabPositions[index].right) / 2 - indicatorSize / 2
        }
    }, currentPage, pageOffset)

    // A fixed size keeps the width constant; otherwise the width is blended between adjacent tab
    // widths the same way as the offset.
    val nextindicatorWidth = indicatorSize ?: interpolateTabDp(
        { index -> tabPositions[index].width },
        currentPage, pageOffset
    )

    // Filling the row width and then aligning BottomStart anchors the bar to the bottom-left, so
    // the x offset is measured from the row start and strokeGap moves it vertically.
    this
        .fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = nextindicatorOffset, y = strokeGap)
        .height(strokeWidth)
        .width(nextindicatorWidth)
}

private fun Modifier.tabWidth(
    style: IndicatorStyle,
    edge: Dp,
    tabCount: Int,
    maxWidth: Dp
): Modifier = composed {
    // With exactly two tabs each title gets half the width minus four edge margins, e.g. maxWidth
    // 360dp and edge 8dp give (360 - 32) / 2 = 164dp; any other count sizes to the text.
    val base = when ((tabCount == 2)) {
        true -> this.width((maxWidth - edge*4) / 2)  // 2个 Tab : width指定
        false -> this.wrapContentWidth(Alignment.CenterHorizontally)
    }
    when (style) {
        IndicatorStyle.LegacyStyle -> base
        // BusStyle also caps any title at maxWidth minus 56dp, so one long title cannot fill the
        // row; with the ellipsis overflow it is cut off.
        IndicatorStyle.BusStyle -> {
            base.widthIn(
                max = (maxWidth - 56.dp)
            )
        }
    }
}

// TabPosition 转 动画的 Dp 值
private fun interpolateTabDp(value: (Int) -> Dp, current: Int, fraction: Float) = when {
    // A zero fraction returns the current tab's value unchanged, skipping the blend.
    fraction == 0f -> value(current)
    // A positive fraction blends toward the next tab, e.g. current 1 and fraction 0.25 give
    // value(1) * 0.75 + value(2) * 0.25; a negative fraction blends toward the previous tab the
    // same way, so the caller's list must have that neighbour.
    fraction > 0 -> value(current) * (1 - fraction) + value(current + 1) * fraction
    else -> value(current - 1) * abs(fraction) + value(current) * (1 - abs(fraction))
}
