/*
 * Lays out an origin field above a destination field and places a round swap button at the end
 * edge, centred vertically across both. Each field shows its station's name, or an empty string
 * when the station is null, which leaves room for TrainInput's hint. Clicks on the fields and the
 * swap button go straight to the caller's callbacks. No state is held here.
 */
package app.railway.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import app.bus.theme.BusTheme
import app.res.R
import railway.Station

@Composable
fun TrainStationInputs(
    modifier: Modifier = Modifier,
    origin: Station?,
    destination: Station?,
    onOriginClicked: () -> Unit,
    onDestinationClicked: () -> Unit,
    onSwapButtonClick: () -> Unit
) {
    // Context is read during composition because the semantics block further down is not
    // composable, so stringResource cannot be called inside it.
    val context = LocalContext.current
    ConstraintLayout(
        modifier = modifier
    ) {
        val (topInput, bottomInput, swapButton) = createRefs()
        TrainInput(
            modifier = Modifier.constrainAs(topInput) {
                // The two fields form a vertical chain: the top field sits between the parent's
                // top and the bottom field, with a 12dp gap. Both fields span the full width, so
                // the swap button, declared later, is drawn over their end edge.
                linkTo(
                    top = parent.top,
                    start = parent.start,
                    end = parent.end,
                    bottom = bottomInput.top,
                    bottomMargin = 12.dp
                )
            },
            title = stringResource(R.string.train_input_origin_label),
            descriptionRes = R.string.train_input_origin_description,
            content = origin?.name ?: "",
            iconRes = null,
            hint = stringResource(R.string.train_input_origin_placeholder),
            onClick = onOriginClicked
        )
        TrainInput(
            modifier = Modifier.constrainAs(bottomInput) {
                linkTo(
                    top = topInput.bottom,
                    start = parent.start,
                    end = parent.end,
                    bottom = parent.bottom
                )
            },
            title = stringResource(R.string.train_input_destination_label),
            descriptionRes = R.string.train_input_destination_description,
            content = destination?.name ?: "",
            iconRes = null,
            hint = stringResource(R.string.train_input_destination_placeholder),
            onClick = onDestinationClicked
        )
        // The border comes before the background, so the 2dp ring is drawn over the circular fill.
        // The icon passes a null description because the button's own semantics already describe
        // the swap action.
        IconButton(
            modifier = Modifier.border(
                width = 2.dp, color = BusTheme.localBusColors.current.borderColor, shape = CircleShape
            ).background(
                color = BusTheme.localBusColors.current.backgroundColor, shape = CircleShape
            )

            .constrainAs(swapButton) {
                // Linking both top and bottom to the parent centres the button between the two
                // fields.
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                end.linkTo(parent.end)
            }

            .semantics { contentDescription = context.getString(R.string.train_input_swap_stations) },
            onClick = onSwapButtonClick,
            content = {
                SwapIcon(
                    contentDescription = null
                )
            }
        )
    }
}
