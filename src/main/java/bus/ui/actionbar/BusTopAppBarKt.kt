/*
 * Builds a top app bar with a back button on Material's TopAppBar. BusTopAppBar turns a string
 * into a styled single-line title and passes its other arguments to BusTopAppBarLayout.
 * BusTopAppBarLayout puts a back IconButton and the title content side by side in TopAppBar's
 * title slot, and hands the actions to the actions slot. A back click calls onBackClick when it is
 * given, and otherwise goes to the back dispatcher. The bar's content colour comes from a colour
 * resource, and the icons and title pick it up.
 */
package bus.ui.actionbar

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.res.ValueIds

/**
 * The opt-in is needed because LocalMinimumInteractiveComponentEnforcement is an experimental
 * Material API. The back button sits in the title slot rather than TopAppBar's navigationIcon
 * slot, so it is always shown and shares a row with the title.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BusTopAppBarLayout(
    elevation: Dp = AppBarDefaults.TopAppBarElevation,
    @DrawableRes navigationIconRes: Int? = null,
    actions: @Composable RowScope.() -> Unit = BusTopAppBarComposables.firstSlot,
    title: @Composable RowScope.() -> Unit = BusTopAppBarComposables.secondSlot,
    onBackClick: (() -> Unit)? = null,
) {
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Minimum touch-target enforcement is turned off only for the back button; the
                // title content below is outside this provider and keeps the default.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    // This is null when no owner is provided, and then a click without onBackClick
                    // does nothing.
                    val dispatcher =
                        LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

                    IconButton(onClick = {
                        // Without a handler, back goes to the system dispatcher.
                        if (onBackClick == null) {
                            dispatcher?.onBackPressed()
                        } else {
                            onBackClick.invoke()
                        }
                    }) {
                        // A custom drawable replaces the auto-mirrored arrow, which flips in
                        // right-to-left layouts; neither icon has a content description.
                        if (navigationIconRes == null) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        } else {
                            Icon(
                                painter = painterResource(navigationIconRes),
                                contentDescription = null,
                            )
                        }
                    }
                }
                // The title is called with the Row's scope, so its content lays out right after
                // the back button in the same row.
                title.invoke(this)
            }
        },
        actions = {
            CompositionLocalProvider(LocalContentAlpha provides 1f) {
                // This provider overrides the content alpha that TopAppBar sets for its actions,
                // so they draw fully opaque.
                actions()
            }
        },
        contentColor = colorResource(ValueIds.RES_COMMON_08),
        elevation = elevation,
    )
}

/**
 * The title is limited to one line and cut with an ellipsis when too long; the 18dp start padding
 * keeps it clear of the back button.
 */
@Composable
fun BusTopAppBar(
    title: String,
    @DrawableRes navigationIconRes: Int? = null,
    elevation: Dp = AppBarDefaults.TopAppBarElevation,
    actions: @Composable RowScope.() -> Unit = BusTopAppBarComposables.thirdSlot,
    onBackClick: (() -> Unit)? = null,
) {
    // The fontSize and fontWeight given to Text override those in the header style, while the
    // style's other fields still apply.
    BusTopAppBarLayout(
        elevation = elevation,
        navigationIconRes = navigationIconRes,
        actions = actions,
        title = {
            Text(
                text = title,
                modifier = Modifier.padding(start = 18.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                // the header style in the bar's content colour, as its back arrow and actions have
                style = BusTheme.localTextStyles.current.textHeader.copy(
                    color = Color.Unspecified,
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = true
                    )
                )
            )
        },
        onBackClick = onBackClick,
    )
}
