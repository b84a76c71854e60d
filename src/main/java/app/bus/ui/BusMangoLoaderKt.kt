package app.bus.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.viewinterop.AndroidView
import app.res.DimenIds
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader

/**
 * Compose wrapper for the `BusMangoLoader` View.
 *
 * @param modifier Applied to the underlying [AndroidView], together with the loader size.
 * @param color Tint applied to the loader; null leaves it untinted.
 */
@Composable
internal fun BusMangoLoader(modifier: Modifier = Modifier, color: Color? = null) {
    // The factory runs only once, so a later color change does not reach an existing loader. The
    // fixed loader size is appended after the caller's modifier.
    AndroidView(
        modifier = modifier.size(dimensionResource(DimenIds.dimen22)),
        factory = { context ->
            BusMangoLoader(context).also { loader -> color?.toArgb()?.let(loader::setColorFilter) }
        },
    )
}
