/*
 * Row that opens the browser screen on tap, using a page title and URL taken from string
 * resources; bind ignores its model, and BrowserLinkUIModel carries no data.
 */
package app.ui.discover

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.discover.model.ListItem
import app.podcast.nav.StringRes2
import com.valsatec.android.podcast.ui.common.activity.BrowserActivity

/**
 * List item that opens a page in [BrowserActivity] when clicked
 */
class OpenBrowserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(data: BrowserLinkUIModel) {
        itemView.setOnClickListener {
            BrowserActivity.start(it.context, itemView.context.getString(StringRes2.browserPageTitle), itemView.context.getString(StringRes2.browserPageUrl))
        }
    }

    class BrowserLinkUIModel: ListItem
}
