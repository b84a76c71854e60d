/*
 * Holds composable lambdas that are created once as object fields and then reused. The first is a
 * top app bar showing the localized settings title, and the second is a lazy-list item that
 * renders the widget category. The third is a bottom sheet body that gets the AppWidgetManager for
 * the current context. It passes widgetIntroductionScreen whether pinning is supported and a
 * callback that requests a pinned widget.
 */
package app.settings.compose

import android.appwidget.AppWidgetManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.extensions.isPinWidgetSupported
import app.extensions.requestPinWidget
import app.res.R
import bus.ui.actionbar.BusTopAppBar

internal object ComposableSingletons {

    val settingsTitleLambda = @Composable {
        val title = stringResource(R.string.settings_title)
        BusTopAppBar(title)
    }

    val itemLambda: @Composable LazyItemScope.() -> Unit = { widgetCategory() }

    val bottomSheetLambda: @Composable ColumnScope.() -> Unit = {
        val context = LocalContext.current
        val manager = AppWidgetManager.getInstance(context)
        val onPinWidget: () -> Unit = { manager.requestPinWidget(context) }
        val isPinAvailable = manager.isPinWidgetSupported
        widgetIntroductionScreen(isPinAvailable, onPinWidget)
    }

}
