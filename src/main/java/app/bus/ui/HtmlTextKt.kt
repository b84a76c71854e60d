package app.bus.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.extensions.fromHtml2
import app.widget.HtmlTextView

/**
 * Convenience function to render HTML content in a Compose UI.
 * Renders the parsed content in an [HtmlTextView].
 *
 * @param htmlText The HTML content to display
 * @param configure Applied to the view when it is created
 */
@Composable
internal fun HtmlText(htmlText: String, configure: HtmlTextView.() -> Unit = HtmlTextDefaults.configure) {
    // configure runs once at creation. update reparses htmlText on each recomposition that changes
    // it.
    AndroidView(factory = { context -> HtmlTextView(context).apply { configure.invoke(this)} }, modifier = Modifier.fillMaxWidth().wrapContentSize(), update = { textView -> textView.text = htmlText.fromHtml2() })
}
