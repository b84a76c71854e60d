/*
 * Binds a list row that shows a fixed message from string resources with its tail tinted. Tapping
 * the text opens the in-app browser with a title and URL that also come from string resources.
 */
package podcast.ui.holders

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valsatec.android.podcast.ui.common.activity.BrowserActivity

import app.podcast.nav.ColorRes2
import app.podcast.nav.StringRes2
import app.podcast.nav.ViewIdRes

class BrowserLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val linkView: TextView = itemView.findViewById(ViewIdRes.linkTextView)

    /**
     * The clicked view is ignored; the context always comes from itemView.
     */
    private fun openLink(view: View) {
        BrowserActivity.launch(itemView.context, itemView.context.getString(StringRes2.browserTitle), itemView.context.getString(StringRes2.browserUrl))
    }

    fun bind() {
        // The span runs from length-5 up to but excluding length-1, so the final character keeps
        // the default colour; for a 20-character string, characters 15 to 18 are tinted. The text
        // must be at least 5 characters long, or the start index goes negative.
        val spannable = SpannableString(itemView.resources.getString(StringRes2.linkText))
        // Colour the trailing link part of the message
        spannable.setSpan(ForegroundColorSpan(itemView.resources.getColor(ColorRes2.linkColor)), spannable.length - 5, spannable.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        linkView.text = spannable
        linkView.setOnClickListener { openLink(it) }
    }
}
