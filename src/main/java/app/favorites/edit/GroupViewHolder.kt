/*
 * Row holder for a favorite group. It swaps the shared row's content stub for the group layout and
 * shows the group name beside the base checkbox and drag handle.
 */
package app.favorites.edit

import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import app.R
import app.favorites.edit.FavoriteEditAdapter.FavoriteGroupEditItem

/**
 * View holder for a group to be edited
 */
class GroupViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit
) : EditViewHolder(parent, itemTouchHelper, onItemSelected) {
    private val nameView: TextView

    init {
        itemView.findViewById<ViewStub>(R.id.content)
            .let {
                it.layoutResource = R.layout.favorite_list_group_item
                // The stub inflates only once per holder, so the title view is looked up here and
                // reused on every bind.
                nameView = it.inflate().findViewById(R.id.title)
            }
    }

    fun bind(item: FavoriteGroupEditItem, isChecked: Boolean, isLast: Boolean) {
        super.bind(isChecked, isLast)
        nameView.text = item.name
    }
}
