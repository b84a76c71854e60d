/*
 * Renders an empty-state screen in Compose: an image, a centered title, an optional subtitle and
 * an optional button, stacked in a ConstraintLayout. The BusEmptyView composable turns the
 * resource ids in a BusEmptyView.EmptyState into strings and passes them to EmptyViewContent. It
 * wires the button back to the caller along with that same state. showError is an extension on the
 * BusEmptyView type that builds and shows a state through stateBuilder, choosing one resource set
 * for authentication failures and another for every other throwable.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import app.bus.theme.BusTheme
import app.extensions.isAuthFailure
import app.res.DrawableIds
import bus.ui.view.DialogResIds
import bus.ui.view.ListItemResIds

@Composable
fun EmptyViewContent(
    modifier: Modifier = Modifier,
    @DrawableRes imageRes: Int = DrawableIds.emptyImage,
    title: String = "",
    subtitle: String = "",
    buttonText: String = "",
    onButtonClick: (() -> Unit)? = null
) {
    ConstraintLayout(modifier = modifier) {
        // Four references are created, but imageSubtitle and button only get constraints when
        // their texts are non-empty.
        val (image, imageTitle, imageSubtitle, button) = createRefs()

        Image(
            painter = painterResource(id = imageRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(120.dp)
                .wrapContentSize()
                .constrainAs(image) {
                    // Linking all four parent edges centers the image horizontally, and a vertical
                    // bias of 0.1 puts 10% of the free vertical space above it and 90% below.
                    linkTo(
                        start = parent.start,
                        end = parent.end,
                        top = parent.top,
                        bottom = parent.bottom,
                        verticalBias = 0.1f
                    )
                }
        )

        val baseStyle = BusTheme.localTextStyles.current.body
        val titleStyle = baseStyle.copy(
            color = BusTheme.localBusColors.current.text_primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = (-0.32).sp
        )

        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = titleStyle,
            modifier = Modifier
                .constrainAs(imageTitle) {
                    start.linkTo(parent.start)
                    // Linking both start and end to the parent centers the title horizontally,
                    // 16dp below the image.
                    top.linkTo(image.bottom, margin = 16.dp)
                    end.linkTo(parent.end)
                }
                .wrapContentSize()
        )

        // An empty subtitle skips the Text entirely, so no blank gap is left; the button then
        // anchors to the title instead.
        if (subtitle.isNotEmpty()) {
            val subtitleStyle = BusTheme.localTextStyles.current.body.copy(
                color = BusTheme.localBusColors.current.text_secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )

            Text(
                text = subtitle,
                textAlign = TextAlign.Center,
                style = subtitleStyle,
                modifier = Modifier.constrainAs(imageSubtitle) {
                    start.linkTo(parent.start)
                    top.linkTo(imageTitle.bottom, margin = 8.dp)
                    end.linkTo(parent.end)
                })
        }

        if (buttonText.isNotEmpty()) {
            BusButton(
                modifier = Modifier.constrainAs(button) {
                    start.linkTo(parent.start)
                    // For example, with subtitle "" and buttonText "Retry", the button sits 24dp
                    // below the title's bottom.
                    top.linkTo(
                        if (subtitle.isNotEmpty()) imageSubtitle.bottom else imageTitle.bottom,
                        margin = 24.dp
                    )
                    end.linkTo(parent.end)
                },
                text = buttonText,
                spec = ButtonSpec(size = ButtonSize.RegularSize),
                onClick = { onButtonClick?.invoke() }
            )
        }
    }
}

@Composable
fun BusEmptyView(
    modifier: Modifier = Modifier,
    state: BusEmptyView.EmptyState,
    callback: (state: BusEmptyView.EmptyState) -> Unit
) {
    EmptyViewContent(
        modifier = modifier,
        imageRes = state.imageRes,
        title = stringResource(state.titleRes),
        subtitle = stringResource(state.subtitleRes),
        buttonText = state.buttonTextRes?.toInt()?.let { stringResource(it) } ?: "",
        onButtonClick = { callback(state) }
    )
}

fun BusEmptyView.showError(throwable: Throwable, callback: () -> Unit) {
    if (isAuthFailure(throwable)) {
        // Strings are resolved right away through context, and build must come before show.
        stateBuilder()
            .image(ListItemResIds.firstResId)
            .title(context.getString(ListItemResIds.secondResId))
            .subtitle(context.getString(ListItemResIds.thirdResId))
            .buttonText(context.getString(ListItemResIds.fourthResId))
            .onButtonClick { callback.invoke() }
            .build()
            .show()
    } else {
        // This branch sets no button text or click handler, so callback is not wired for errors
        // other than authentication failures.
        stateBuilder()
            .image(DialogResIds.firstResId)
            .title(context.getString(DialogResIds.secondResId))
            .subtitle(context.getString(DialogResIds.thirdResId))
            .build()
            .show()
    }
}
