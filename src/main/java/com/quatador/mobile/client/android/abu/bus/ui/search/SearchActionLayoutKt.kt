/*
 * Draws one header row for a search screen, with a title on the left and, only when the data is a
 * ClickableActionData, an icon and description on the right. Tapping that right-hand group passes
 * the action's id to onSearchAction. The row is at least 36dp tall, and both texts keep 6dp bottom
 * padding so they line up along the bottom edge.
 */
package com.quatador.mobile.client.android.abu.bus.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.extensions.toDp
import app.extensions.rememberDrawablePainter

@Composable
fun SearchActionLayout(modifier: Modifier = Modifier, searchAction: SearchActionLayout.SearchActionData, onSearchAction: ((id: Int) -> Unit)? = null) {
    Row(
        modifier = modifier.sizeIn(minHeight = 36.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        // Aligning this box to Bottom overrides the row's Top alignment, so the title stays at the
        // bottom even when the action group makes the row taller than 36dp.
        Box(
            modifier = Modifier
                .align(Alignment.Bottom)
        , contentAlignment = Alignment.BottomCenter) {
            Text(
                text = stringResource(id = searchAction.stringTitle), modifier = Modifier.padding(bottom = 6.dp),
                style = BusTheme.localTextStyles.current.body.copy(
                    color = BusTheme.localBusColors.current.text_primary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            )
        }
        // Only clickable actions show the trailing icon and action text
        if (searchAction is SearchActionLayout.SearchActionData.ClickableActionData) {
            // With weight 1 and fill true, this spacer takes all leftover width, which pushes the
            // action group to the right edge.
            Spacer(modifier = Modifier.weight(1f, true))
            Row(
                modifier = Modifier
                    .clickable {onSearchAction?.invoke(searchAction.id)}
                    .wrapContentHeight()
                    .padding(top = 16.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tint Color.Unspecified keeps the drawable's own colours, and the 12.sp size is
                // turned into dp with toDp.
                Icon(
                    painter = rememberDrawablePainter(searchAction.drawableId),
                    contentDescription = null,
                    modifier = Modifier.size(12.sp.toDp()),
                    tint = Color.Unspecified
                )
                Text(
                    text = stringResource(id = searchAction.stringDescription), modifier = Modifier,
                    style = BusTheme.localTextStyles.current.body.copy(
                        color = BusTheme.localBusColors.current.accent,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                )
                // This spacer sits inside the clickable row, so the 16dp right margin is also part
                // of the tap area.
                Spacer(modifier = Modifier.width(16.dp))
            }
        }
    }
}
