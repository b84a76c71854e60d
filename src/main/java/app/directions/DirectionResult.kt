package app.directions

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.bus.theme.BusTheme
import app.bus.theme.BusTypography
import app.maproute.RouteItem
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import app.transit.Route
import bus.ui.R
import bus.ui.view.IconFontIcon
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.joanzapata.iconify.fonts.MaterialIcons
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.DirectionRoute
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.DirectionRoute.RouteStep
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.DirectionRoute.RouteStep.Transit
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.DirectionRoute.RouteStep.NoTransit
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse.Routes.Fare
import kotlinx.collections.immutable.ImmutableList

// Composables used by Direction Result list to display each row of one direction result.
@Composable
fun DirectionResult(
    routes: ImmutableList<DirectionRoute>,
    onMapDirectionClicked: (routes: List<RouteItem>) -> Unit,
    onRouteClick: (ImmutableList<Route>, ImmutableList<String>) -> Unit
) {
    // LazyColumn composes only visible results, and the parent callbacks are captured per item so
    // each tap reports its own route.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        // Items are indexed by position, so the list is read by index, and an empty list shows
        // nothing.
        items(routes.size) {
            val route = routes[it]
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(8.dp))
                // The whole header row is the tap target, and tapping it hands route.mapElements
                // to onMapDirectionClicked.
                DirectionRouteInfo(
                    route.timeRange,
                    onClick = {
                        onMapDirectionClicked(route.mapElements)
                    }
                )
                Spacer(Modifier.height(6.dp))
                DirectionRouteAddress(
                    route.startAddress
                )

                // Each step's lambda captures that step's own routes and items, and
                // DirectionRouteStep decides whether the tap is enabled at all.
                route.steps.forEach { step ->
                    DirectionRouteStep(step, onClick = {
                        onRouteClick(step.routes, step.items)
                    })
                }

                DirectionRouteAddress(
                    route.endAddress
                )
                DirectionRouteFooter(
                    route.copyrights,
                    route.fare
                )
            }
        }
    }
}

// Draw route address for origin and destination
// Format is <Icon> <address>
@Composable
private fun DirectionRouteAddress(text: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Spacer(Modifier.width(2.dp))
        IconFontIcon.ShowIconFont(
            Modifier
                .size(24.dp)
                .padding(end = 4.dp),
            IoniconsIcons.ion_android_pin,
            colorResource(id = R.color.direction_pin),
            contentDescription = ""
        )
        Spacer(Modifier.width(2.dp))
        // Addresses are clipped to a single line, so long addresses are truncated rather than
        // wrapping.
        Text(
            text = text,
            color = colorResource(id = R.color.text_primary),
            fontSize = BusTheme.getTextSp(16),
            style = BusTheme.localTextStyles.current.body.copy(fontFamily = BusTypography.fontFamily),
            maxLines = 1
        )
    }
}

// Draw route Info for route
// Format is <route name>           [<directions button as icon>]
@Composable
private fun DirectionRouteInfo(
    text: String,
    onClick: () -> Unit
) {
    // clickable is applied before padding, so the tap area covers the full row width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick.invoke()
            }
            .padding(
                horizontal = 0.dp,
                vertical = 0.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.direction_accent),
            fontSize = BusTheme.getTextSp(20),
            textAlign = TextAlign.Center
        )
        // The weighted spacer takes the leftover width, pushing the circled directions icon to the
        // far end.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier.border(1.dp, colorResource(id = R.color.direction_accent), CircleShape),
            contentAlignment = Alignment.TopStart
        ) {
            IconFontIcon.ShowIconFont(
                modifier = Modifier
                    .padding(4.dp)
                    .size(28.dp),
                MaterialIcons.md_directions,
                colorResource(id = R.color.direction_accent),
                contentDescription = ""
            )
        }
    }
}


// Draw one step of the route
// Format is <line> <step icon> <step description>                  [<exit icon if clickable>]
@Composable
private fun DirectionRouteStep(step: RouteStep, onClick: () -> Unit) {
    val context = LocalContext.current
    // A step is tappable only when it has routes and each route has a matching item, since both
    // lists go to onRouteClick together; for example, 2 routes with 2 items is tappable, 2 routes
    // with 1 item is not, and 0 and 0 is not.
    val clickable =
        step.routes.isNotEmpty() && step.routes.size == step.items.size
    // Non-tappable steps use the bare Modifier, so they get no highlight background and no click
    // handling.
    val modifier = if (clickable) {
        Modifier
            .clickable { onClick.invoke() }
            .background(color = colorResource(id = R.color.direction_step_background))
    } else {
        Modifier
    }
    modifier.fillMaxWidth()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The left_line drawable is drawn untinted at a fixed 44dp height, forming the vertical
        // connector between consecutive steps.
        Icon(
            painter = rememberDrawablePainter(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.left_line
                )
            ),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier
                .width(24.dp)
                .height(44.dp)
        )
        // Only this inner row receives the clickable modifier, so the connector line at the left
        // stays outside the tap area and background.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconFontIcon.ShowIconFont(
                modifier = Modifier.size(24.dp),
                icon = step.icon,
                tint = colorResource(id = step.iconColorRes),
                contentDescription = null,
            )
            Spacer(Modifier.width(4.dp))
            // Step text may hold a summary and a detail on separate lines, which the two-line
            // limit allows.
            Text(
                text = describeRouteStep(step, context),
                color = colorResource(id = R.color.text_primary),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2
            )
            Spacer(Modifier.weight(1f))

            // The exit icon appears only on tappable steps, marking that a tap opens the linked
            // routes.
            if (clickable) {
                IconFontIcon.ShowIconFont(
                    modifier = Modifier.size(24.dp),
                    IoniconsIcons.ion_android_exit,
                    colorResource(id = R.color.direction_accent),
                    contentDescription = ""
                )
            }
        }
    }
}

// Draw route footer with the fare and a label
// Format is <fare>                  <label>
@Composable
private fun DirectionRouteFooter(
    label: String,
    fare: Fare?
) {
    // Every fare field is read null-safely, so a missing fare falls through to the empty-string
    // branch.
    val value = fare?.value
    val currency = fare?.currency
    val fareText = fare?.text
    // For TWD, the numeric value is shown after a literal dollar sign, so a value of 15 becomes
    // "$15". Any other currency needs both currency and text, so USD with text 2.50 becomes
    // "USD2.50". Otherwise nothing is shown.
    val fareString = if (currency == "TWD") {
        stringResource(
            id = R.string.direction_fare,
            "$$value"
        )
    } else if (currency != null && fareText != null) {
        stringResource(
            id = R.string.direction_fare,
            "$currency$fareText"
        )
    } else {
        ""
    }
    // The weighted spacer pushes the label to the right, and the top padding on the fare text sets
    // it lower than the address rows above.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = fareString,
            color = BusTheme.localBusColors.current.text_secondary,
            modifier = Modifier.padding(top = 12.dp, end = 8.dp),
            fontSize = 14.sp
        )
        Spacer(Modifier.weight(1f))
        // The label is aligned to the row's bottom so its small text sits on the same baseline
        // area as the padded fare text.
        Text(
            modifier = Modifier.align(Alignment.Bottom),
            text = label,
            color = colorResource(id = R.color.direction_footer_label),
            fontSize = BusTheme.getTextSp(10)
        )
    }


}


/**
 * Transit steps are formatted through a string resource taking transportation, duration, stop
 * count and both stop names in that order. NoTransit steps return the summary alone, or the
 * summary and detail on two lines; for example, "Walk 300 m" with detail "Turn left" gives "Walk
 * 300 m\nTurn left".
 */
fun describeRouteStep(step: RouteStep, context: Context) = when (step) {
    is Transit -> {
        context.getString(
            R.string.direction_transit_step,
            step.transportation,
            step.duration,
            step.stopCount,
            step.departureStopName,
            step.arrivalStopName
        )
    }
    is NoTransit -> {
        // An empty detail is skipped so no trailing blank line is added.
        if (step.detail.isNotEmpty()) {
            step.summary + "\n" + step.detail
        } else {
            step.summary
        }
    }
}

/**
 * Same branching as describeRouteStep, but Transit uses the direction_transit_step_detail resource
 * with the same argument order.
 */
fun describeRouteStepDetail(step: RouteStep, context: Context) = when (step) {
    is Transit -> {
        context.getString(
            R.string.direction_transit_step_detail,
            step.transportation,
            step.duration,
            step.stopCount,
            step.departureStopName,
            step.arrivalStopName
        )
    }
    is NoTransit -> {
        if (step.detail.isNotEmpty()) {
            // The detail line is indented by three spaces, so "Walk 300 m" with detail "Turn left"
            // gives "Walk 300 m\n   Turn left".
            step.summary + "\n   " + step.detail
        } else {
            step.summary
        }
    }
}
