/*
 * Draws a route-search keypad in Compose. The layouts are read once from a raw JSON resource into
 * a map from layout name to rows of keys, and the rows for the current key are drawn over a
 * background image stretched to fill the keypad. Each key becomes a rounded button whose width is
 * weighted by its span, and it shows either its display text or a delete icon, depending on its
 * input kind. The keypad holds no typed text: taps go back through the optional callback with the
 * tapped Key, and the caller changes layout by passing a different current key.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.quatador.mobile.client.android.abu.bus.model.Key
import app.res.DrawableIds
import app.res.ResourceIds
import app.res.ValueIds
import app.bus.theme.LocalTextStyles
import app.bus.theme.BusTypography.fontFamily as busFontFamily

/**
 * If currentKey names no layout in the map, no rows are drawn and only the background shows. If
 * onKeyClick is null, taps do nothing.
 */
@Composable
fun ComposeRouteSearchKeyboardView(
    modifier: Modifier = Modifier,
    currentKey: String,
    onKeyClick:((Key)->Unit)? = null
) {
    // remember has no keys here, so the JSON is parsed only on first composition and the same map
    // is reused on every recomposition after that.
    val context = LocalContext.current
    // Key rows per keyboard layout, looked up by the current key
    val layouts = remember { RouteSearchKeyboardView.Layouts.load(context) }
    // The height is fixed, and each row gets weight 1. With four rows, 232dp minus 8dp of column
    // padding, the 4dp top spacer and three 8dp row gaps leaves 196dp, so each row is 49dp tall.
    Box (
        modifier = modifier
            .fillMaxWidth()
            .height(232.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = rememberDrawablePainter(
                ContextCompat.getDrawable(
                    context,
                    DrawableIds.keyboardBackground
                )
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(4.dp))
            layouts[currentKey]?.forEachIndexed { index, rows ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each key sits between two 4dp spacers, so neighbouring keys are 8dp apart
                    // and the row edges get 4dp. Span weights share the remaining width; for
                    // example, spans 1 and 2 in one row give one third and two thirds.
                    rows.forEach { key ->
                        Spacer(modifier = Modifier.width(4.dp))
                        KeyPadKey(
                            modifier = Modifier.weight(key.span).fillMaxHeight(),
                            key = key,
                            onClick = { onKeyClick?.invoke(key) }
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                }
                // The gap goes only between rows, not after the last one. The size is looked up
                // again here and counts as zero when the layout is missing.
                if (index < (layouts[currentKey]?.size ?: 0) - 1) {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}

@Composable
private fun KeyPadKey(
    modifier: Modifier = Modifier,
    key: Key,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The button fills the weighted Box. Horizontal content padding is zero so that narrow
        // keys keep room for their 20sp label.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(ValueIds.keyBackground)
            ),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
        ) {
            // Keys with no input kind, or with Replace or Append, show their display text on a
            // single line. Delete shows an icon with a content description. Any other input kind
            // gets an empty button that still fires onClick.
            when (key.input) {
                null,
                Key.Input.Replace,
                Key.Input.Append -> {
                    Text(
                        text = key.display,
                        modifier = Modifier.padding(0.dp),
                        maxLines = 1,
                        style = LocalTextStyles.current.body.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = busFontFamily,
                            letterSpacing = 0.sp,
                            textAlign = TextAlign.Center
                        )
                    )
                }

                Key.Input.Delete -> {
                    Icon(
                        painter = painterResource(DrawableIds.deleteKeyIcon),
                        contentDescription = stringResource(ResourceIds.deleteKeyDescription),
                        modifier = Modifier.size(30.dp)
                    )
                }

                else -> {}
            }
        }
    }
}

/**
 * The keypad: its layouts, each a list of rows of keys, by layout name (res/raw/route_search_keypad.json).
 */
object RouteSearchKeyboardView {
    /** The layout that the keypad opens with. */
    const val MAIN_LAYOUT = "main"

    object Layouts {
        /**
         * Each call opens and parses the whole raw resource, and use closes the reader even when
         * parsing throws. The anonymous TypeToken subclass keeps the nested generic type for Gson.
         * A malformed file or a missing resource makes this call throw.
         */
        fun load(context: android.content.Context): Map<String, List<List<Key>>> =
            context.resources.openRawResource(app.res.R.raw.route_search_keypad).reader().use {
                com.google.gson.Gson().fromJson(it, object : com.google.gson.reflect.TypeToken<Map<String, List<List<Key>>>>() {}.type)
            }
    }
}
