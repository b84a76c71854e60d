/*
 * Shows an item count in a row whose root view is itself a TextView, formatted with a string
 * resource.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.StringRes2
import search.ui.ItemData

class CountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(data: ItemData) {
        (itemView as TextView).apply {
            // data.count() fills the format string's placeholder.
            text = context.getString(StringRes2.countFormat, data.count())
        }
    }
}
