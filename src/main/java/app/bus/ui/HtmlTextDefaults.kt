package app.bus.ui

import android.text.util.Linkify
import android.view.ViewGroup
import app.widget.HtmlTextView

/**
 * Supplies HtmlText's default configure, applied once per created view.
 */
internal object HtmlTextDefaults {

    // Full width, clickable web links, 16sp text (unit 1 = TypedValue.COMPLEX_UNIT_SP).
    val configure: HtmlTextView.() -> Unit = { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); autoLinkMask = Linkify.WEB_URLS; linksClickable = true; setTextSize(1, 16f) }
}
