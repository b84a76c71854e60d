/*
 * TextView extensions that set the app's bold or regular font through the shared FontCache.
 */
package app.settings

import android.graphics.Typeface
import android.widget.TextView
import app.resources2.FontIds

fun TextView.applyBoldFont() {
    setTypeface(FontCache.getTypeface(context, FontIds.bold), Typeface.BOLD)
}

fun TextView.applyRegularFont() {
    setTypeface(FontCache.getTypeface(context, FontIds.regular), Typeface.NORMAL)
}
