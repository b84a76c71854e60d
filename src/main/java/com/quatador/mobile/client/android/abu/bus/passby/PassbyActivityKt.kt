/*
 * Shows, for one named place, a scrolling list of stops with their arrival estimates, and opens an
 * action sheet when a stop is tapped. PassbyActivity reads the name and coordinates from its
 * intent, has PassByViewModel load the stops, and makes the view model a lifecycle observer. The
 * screen renders PassbyList from the view model's LiveData. PassbyList shows a centred loader
 * while there is no data, then one Stop row per estimate. When new data arrives with reason
 * Reorder, the list jumps back to the first item and calls the supplied callback.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import estimation.BusEstimation
import estimation.EstimationText
import estimation.formatDuration
import res.R
import app.settings.AppSettings
import app.bus.theme.BusTheme
import app.transit.Stop
import app.alert.AlertItemBuilder
import app.alert.StopActionsHelper
import app.bus.ui.BusMangoLoader

/**
 * Renders the current UI data: a loader while the state or its stop list is null, otherwise a lazy
 * list of rows with dividers between them.
 */
@Composable
private fun PassbyList(
    state: State<PassByViewModel.UIData?>,
    modifier: Modifier,
    action: () -> Unit,
    onStopClick: (Stop) -> Unit
) {
    // The LaunchedEffect below restarts only when the reason changes, so it reads the action
    // through updated state to always call the latest lambda.
    val action2 = rememberUpdatedState(newValue = action)
    state.value?.stops?.let {
        // Used to skip the divider after the final row: with 3 stops lastIndex is 2, so dividers
        // follow rows 0 and 1 only; an empty list gives -1 and no rows.
        val lastIndex = it.size - 1
        // Remembered so the scroll position survives recomposition and the effect below can scroll
        // the same list.
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = modifier,
            state = listState
        ) {
            // Rows are keyed by stopId plus routeKey so they keep their identity when the list is
            // reordered; LazyColumn rejects two items with the same key.
            itemsIndexed(
                items = it,
                key = { _, stop ->
                    "${stop.stop.stopId}_${stop.stop.routeKey}"
                }
            ) { index, busEstimation ->
                val activity = LocalContext.current as? AppCompatActivity
                Stop(
                    modifier = Modifier
                        .clickable { onStopClick(busEstimation.stop) }
                        .fillMaxWidth(),
                    stop = busEstimation
                )
                if (index != lastIndex) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = colorResource(id = R.color.divider)
                    )
                }
            }
        }
        // Scroll back to the top once the list has been reordered
        LaunchedEffect(key1 = state.value?.reason) {
            // The effect also runs on first composition and for other reasons, so the reason is
            // checked again here; a second Reorder in a row does not restart it.
            if (state.value?.reason == PassByViewModel.UIData.SortReason.Reorder) {
                listState.scrollToItem(0)
                action2.value.invoke()
            }
        }
    } ?: Box(
        modifier = modifier
            .fillMaxSize()
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
        ) {
            // Shown whenever the UI data or its stops are null, including before the first load
            // completes.
            BusMangoLoader(
                Modifier
                    .align(Alignment.Center)
            )
        }
    }
}

/**
 * One row: a fixed-size estimate cell on the left, route and path text to its right, and the
 * formatted wait duration anchored bottom-right.
 */
@Composable
private fun Stop(
    modifier: Modifier = Modifier,
    stop: BusEstimation,
    withMinutes: Boolean = AppSettings.isChineseLocale()
) {

    ConstraintLayout(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .wrapContentHeight()
    ) {

        val (time, info, subtitle) = createRefs()
        time.let {
            // In a layout preview, fixed placeholder text replaces EstimationText.
            if (LocalInspectionMode.current) {
                Text(
                    modifier = Modifier.constrainAs(time) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        // Both branches give the estimate cell the same fixed 82 by 39 dp size, so
                        // every row's text column starts at the same offset.
                        width = Dimension.value(82.dp)
                        height = Dimension.value(39.dp)
                    },
                    text = "13:00",
                    textAlign = TextAlign.Center
                )
            } else {
                EstimationText(
                    stop.estimate.status, stop.estimate.message, stop.estimate.remainingSeconds,
                    withMinutes,
                    modifier = Modifier.constrainAs(time) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        width = Dimension.value(82.dp)
                        height = Dimension.value(39.dp)
                    })
            }
        }
        // Missing names become empty strings, so the line can read as just " - " plus the path.
        val routeName = stop.stop.routeName ?: ""
        val pathName = stop.stop.pathName ?: ""
        info.let {
            Row(
                modifier = Modifier
                    .constrainAs(info) {
                        // fillToConstraints stretches the text from 4 dp after the estimate cell
                        // to the parent's end, with 16 dp kept above and below.
                        start.linkTo(time.end, margin = 4.dp)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top, margin = 16.dp)
                        bottom.linkTo(parent.bottom, margin = 16.dp)
                        width = Dimension.fillToConstraints
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = MaterialTheme.colors.primary,
                                fontWeight = FontWeight.SemiBold
                            )
                        ) {
                            append(routeName)
                        }
                        append(" - ")
                        append(pathName)
                    },
                    textAlign = TextAlign.Start,
                    maxLines = 2,
                    style = BusTheme.localTextStyles.current.estimationRoute
                )
            }
        }
        val context = LocalContext.current
        // Converts the stop's waitMillis into display text with the current context.
        val formattedDuration = formatDuration(context, stop.waitMillis)
        subtitle.let {
            Text(
                modifier = Modifier.constrainAs(subtitle) {
                    // Placed under the route text and pinned to the parent's end and bottom, so it
                    // sits right-aligned at the bottom of the row.
                    top.linkTo(info.bottom)
                    end.linkTo(parent.end)
                    bottom.linkTo(parent.bottom)
                },
                text = formattedDuration,
                color = colorResource(id = R.color.subtitle_text),
                fontSize = 14.sp,
                textAlign = TextAlign.End
            )
        }
    }
}

/** The routes passing a place (api/v4/passby), each stop with its arrival estimate. */
class PassbyActivity : AppCompatActivity() {
    /**
     * Created lazily on first access, using the locale flag and REFRESH_SECONDS (30) passed to the
     * factory.
     */
    private val viewModel: PassByViewModel by viewModels {
        PassByViewModel.Factory(AppSettings.isChineseLocale(), REFRESH_SECONDS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing name extra gives an empty title.
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        title = name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        StopActionsHelper.showStopActions(this)
        // Registered here so the view model receives this activity's lifecycle events.
        lifecycle.addObserver(viewModel)
        // Missing coordinate extras default to 0.0. The call takes latitude first, while start()
        // takes longitude first; the keys differ, so both orders map correctly.
        viewModel.getPassByStops(intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LON, 0.0), name)
        setContent {
            BusTheme {
                // The Reorder callback is an empty lambda here, so a reorder only scrolls the list
                // to the top.
                PassbyList(viewModel.getUiData().observeAsState(), Modifier.fillMaxSize(), {}) { stop ->
                    StopActionsHelper.showActionSheet(stop, AlertItemBuilder(this, stop).buildPrimaryAndSecondary(), this)
                }
            }
        }
    }

    /**
     * Finishes the activity and returns true to report that up navigation was handled.
     */
    override fun onSupportNavigateUp() = true.also { finish() }

    companion object {
        private const val EXTRA_NAME = "name"
        private const val EXTRA_LON = "lon"
        private const val EXTRA_LAT = "lat"
        private const val REFRESH_SECONDS = 30

        /**
         * Packs the name and coordinates under the keys that onCreate reads back.
         */
        fun start(name: String, lon: Double, lat: Double, activity: Activity) {
            activity.startActivity(
                Intent(activity, PassbyActivity::class.java)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_LON, lon)
                    .putExtra(EXTRA_LAT, lat)
            )
        }
    }
}
