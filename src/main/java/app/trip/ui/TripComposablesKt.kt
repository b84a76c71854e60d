/*
 * Builds the trip screen in Compose: TripScreen reads a nullable Result of regions and shows a
 * loader, an error view or a pager of regions. TripRegionDataView drives a tab strip and a
 * horizontal pager from one shared pager state, so the selected tab and the visible page stay in
 * step. Each page is a lazy list of line cards. A card shows the line name, its city chips and an
 * HTML description drawn by a View with clickable web links, followed by action buttons. Each
 * action button appears only when the line has a positive route key or a non-empty URL. Clicks
 * hand the whole TripLine back through caller-supplied callbacks, and the only state kept here is
 * the pager state and each button's press tracking.
 */
package app.trip.ui

import android.annotation.SuppressLint
import android.text.util.Linkify
import android.util.TypedValue
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.R
import app.config.ScaffoldConfig
import app.bus.theme.BusTheme
import app.bus.theme.LocalTextSize
import app.bus.ui.BusBannerColumn
import app.bus.ui.BusHorizontalPager
import app.bus.ui.BusMangoLoader
import app.bus.ui.ComposeTabLayout
import app.bus.ui.HtmlText
import app.bus.ui.IndicatorStyle
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import androidx.core.graphics.drawable.toBitmap
import app.transit.TripLine
import app.transit.TripRegion
import bus.ui.actionbar.BusTopAppBar
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

@Composable
private fun tripLineButton(modifier: Modifier = Modifier, text: String, icon: MaterialIcons, onClick: () -> Unit) {
    // The interaction source is remembered so one instance survives recomposition; clickable emits
    // press events into it and collectIsPressedAsState reads them back, which gives the pressed
    // background while indication = null removes the ripple.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    val bg = if (isPressed(mutableInteractionSource.collectIsPressedAsState())) {
        colorResource(R.color.trip_line_button_pressed)
    } else {
        Color.Transparent
    }
    // Modifier order matters: background comes before padding, so the rounded highlight also
    // covers the 10.dp inner padding, and clickable before padding makes the padded area part of
    // the touch target.
    val modifier2 = modifier.background(bg, RoundedCornerShape(4.dp)).clickable(
        interactionSource = mutableInteractionSource, indication = null, onClick = onClick
    ).padding(10.dp)
    Row(modifier2, Arrangement.Start, Alignment.Top) {
        // The icon font glyph is built as an Android Drawable at 20dp, turned into a Bitmap and
        // then an ImageBitmap so Compose's Image can draw it; the Image is sized 20.dp to match.
        val fill = IconDrawable(LocalContext.current, icon).sizeDp(20).colorRes(R.color.trip_line_button_icon)
        val bitmap = fill.toBitmap()
        val asImageBitmap = bitmap.asImageBitmap()
        Image(bitmap = asImageBitmap, contentDescription = text, modifier = Modifier.size(20.dp)
                .align(Alignment.CenterVertically))
        Spacer(Modifier.size(6.dp))
        Text(
            text,
            Modifier.align(Alignment.CenterVertically),
            fontSize = LocalTextSize.current.button.fontSize,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            maxLines = 3
        )
    }
}

/**
 * Reading State.value from inside the composable subscribes the button to press changes, so
 * pressing and releasing recomposes it with the new background.
 */
private fun isPressed(collectIsPressedAsState: State<Boolean>): Boolean {
    return collectIsPressedAsState.value
}

@Composable
private fun RowScope.tripLineCity(str: String) {
    // matchParentSize sizes the canvas to the box, and the box size comes from the padded text, so
    // the oval always wraps the label plus its 10.dp and 4.dp padding.
    BoxWithConstraints(Modifier.align(Alignment.CenterVertically)) {
        val color = colorResource(R.color.trip_line_city_background)
        // Oval background behind the city label
        Canvas(Modifier.matchParentSize()) {
            drawOval(color, size = size)
        }
        Text(
            str,
            Modifier.align(Alignment.Center).padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            colorResource(R.color.trip_line_city_text),
            LocalTextSize.current.caption.fontSize
        )
    }
}

@Composable
private fun tripLineItem(tripLine: TripLine, onBusClick: (TripLine) -> Unit, onTicketClick: (TripLine) -> Unit, onTimeClick: (TripLine) -> Unit, onWebClick: (TripLine) -> Unit) {
    Column(Modifier.padding(10.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f, true) lets the name take all width the city chips leave over, while the
            // chips keep their natural width at the row's end.
            Text(
                tripLine.name,
                Modifier.weight(1f, true).padding(top = 10.dp, bottom = 10.dp),
                colorResource(R.color.trip_line_name),
                LocalTextSize.current.title.fontSize,
                lineHeight = LocalTextSize.current.title.lineHeight
            )
            for (str in tripLine.cities) {
                Spacer(Modifier.size(4.dp))
                tripLineCity(str)
            }
        }
        Spacer(Modifier.size(10.dp))
        val current = LocalTextSize.current.body
        val fontSize = current.fontSize
        // Extra space between lines, in pixels, so the TextView matches the theme's line height
        val lineSpacing = (current.lineHeight.value - fontSize.value) * LocalDensity.current.density
        val description = tripLine.description
        // The block configures the view HtmlText creates: it fills the width and wraps its height,
        // and autoLinkMask with WEB_URLS turns plain web addresses in the description into
        // tappable links.
        HtmlText(description) {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            autoLinkMask = Linkify.WEB_URLS
            linksClickable = true
            // setTextSize takes the sp value as-is, so the view's text matches the Compose font
            // size; with lineHeight 24, fontSize 16 and density 2, setLineSpacing adds (24 − 16) ×
            // 2 = 16 px, and the 1.0 multiplier leaves the base line height unchanged.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.value)
            setLineSpacing(lineSpacing, 1.0f)
        }
        Spacer(Modifier.size(10.dp))
        // The row sits at the end of the column; weight(1f, false) on each button lets buttons
        // share width when space is short but not stretch when there is room, so a single button
        // keeps its natural size at the right.
        Row(Modifier.align(Alignment.End), Arrangement.Start, Alignment.Top) {
            // A route key of zero or below hides the bus button.
            if (tripLine.routeKey > 0) {
                tripLineButton(
                    Modifier.weight(1f, false),
                    stringResource(R.string.trip_line_bus),
                    MaterialIcons.md_directions_bus
                ) { onBusClick(tripLine) }
            }
            // An empty URL hides its button; a line with only webUrl set shows just the web
            // button.
            if (tripLine.ticketUrl.length > 0) {
                tripLineButton(
                    Modifier.weight(1f, false),
                    stringResource(R.string.trip_line_ticket),
                    MaterialIcons.md_receipt
                ) { onTicketClick(tripLine) }
            }
            if (tripLine.timeUrl.length > 0) {
                tripLineButton(
                    Modifier.weight(1f, false),
                    stringResource(R.string.trip_line_time),
                    MaterialIcons.md_access_time
                ) { onTimeClick(tripLine) }
            }
            if (tripLine.webUrl.length > 0) {
                tripLineButton(
                    Modifier.weight(1f, false),
                    stringResource(R.string.trip_line_web),
                    MaterialIcons.md_web
                ) { onWebClick(tripLine) }
            }
        }
    }
}

@Composable
private fun TripRegionDataPage(lines: ImmutableList<TripLine>, onBusClick: (TripLine) -> Unit, onTicketClick: (TripLine) -> Unit, onTimeClick: (TripLine) -> Unit, onWebClick: (TripLine) -> Unit) {
    LazyColumn {
        // Items are addressed by position, with no keys, and each index reads straight from the
        // immutable list.
        items(lines.size) { index ->
            tripLineItem(lines[index], onBusClick, onTicketClick, onTimeClick, onWebClick)
        }
    }
}

@Composable
fun TripRegionDataView(tripRegions: ImmutableList<TripRegion>, color: Color, onPageSelected: (String) -> Unit, onBusClick: (TripLine) -> Unit, onTicketClick: (TripLine) -> Unit, onTimeClick: (TripLine) -> Unit, onWebClick: (TripLine) -> Unit) {
    // The page count lambda follows tripRegions.size, and this one state is handed to both the tab
    // strip and the pager.
    val pagerState = rememberPagerState { tripRegions.size }
    Column {
        ComposeTabLayout(
            tabStyle = IndicatorStyle.BusStyle,
            titles = tripRegions.map { it.name }.toImmutableList(),
            backgroundColor = color,
            pagerState = pagerState
        )
        BusHorizontalPager(
            Modifier.fillMaxHeight().weight(1f, true),
            pagerState,
            onPageSettled = { index -> onPageSelected(tripRegions[index].name) }
        ) { page ->
            TripRegionDataPage(tripRegions[page].lines, onBusClick, onTicketClick, onTimeClick, onWebClick)
        }
    }
}

/**
 * The Scaffold content lambda ignores the padding it is given, which this suppression allows.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun TripScreen(tripRegionsState: State<Result<List<TripRegion>>?>, colorState: State<Int>, onPageSelected: (String) -> Unit, onBusClick: (TripLine) -> Unit, onTicketClick: (TripLine) -> Unit, onTimeClick: (TripLine) -> Unit, onWebClick: (TripLine) -> Unit) {
    BusTheme {
        Scaffold(topBar = { TripTopBar() }) {
            BusBannerColumn(config = ScaffoldConfig()) {
                // Reading the State here makes the content recompose when the value changes from
                // null to a Result, moving from the loader to the data or the error view.
                val result = tripRegionsState.value
                // A null result (still loading) shows the loader and a failed one the error.
                // getOrThrow only runs after isSuccess, so it does not throw here.
                if (result != null && result.isSuccess) {
                    TripRegionDataView(
                        result.getOrThrow().toImmutableList(),
                        Color(colorState.value),
                        onPageSelected,
                        onBusClick,
                        onTicketClick,
                        onTimeClick,
                        onWebClick
                    )
                } else if (result != null) {
                    EmptyViewContent(Modifier.fillMaxSize(), title = stringResource(R.string.error_title), subtitle = stringResource(R.string.error_description))
                } else {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        BusMangoLoader()
                    }
                }
            }
        }
    }
}

@Composable
private fun TripTopBar() {
    // The top bar shows only a fixed title taken from string resources.
    BusTopAppBar(stringResource(R.string.icon_wall_taiwan_travel))
}
