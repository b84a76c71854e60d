/*
 * Intercepts taps on URL spans in a TextView. On finger lift it maps the touch to a character
 * offset, and if an http or https link sits there it passes the URL to the subclass instead of the
 * default handling.
 */
package app.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Hands taps on http and https links to [onLinkClicked].
 */
abstract class LinkAwareMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(
        widget: TextView?,
        buffer: Spannable?,
        event: MotionEvent?
    ): Boolean {
        if (event != null
            && event.action == MotionEvent.ACTION_UP
            && widget != null && buffer != null
        ) {
            var x = event.x.toInt()
            var y = event.y.toInt()
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, so a tap at y=40 with top padding 8 and scrollY 100 lands at layout y=132.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // Only the first span at the offset is checked.
            val link = buffer.getSpans(off, off, URLSpan::class.java)
            if (link.isNotEmpty()) {
                if (link[0].url.startsWith("http://")) {
                    onLinkClicked(link[0].url)
                    return true
                } else if (link[0].url.startsWith("https://")) {
                    onLinkClicked(link[0].url)
                    return true
                }
            }
        }
        // Other schemes, other actions and taps off a link go to LinkMovementMethod as usual.
        return super.onTouchEvent(widget, buffer, event)
    }

    abstract fun onLinkClicked(url: String)
}
