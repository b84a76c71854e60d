package app.widget

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/**
 * The TextView that HtmlText creates; the HTML is parsed by the caller and set as its text.
 */
class HtmlTextView(context: Context) : AppCompatTextView(context)
