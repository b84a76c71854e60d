/*
 * Row holder for a favorite stop. It fills the shared row's content stub with the stop layout and
 * shows the stop's route, path and stop names in three text views.
 */
package app.favorites.edit

import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import app.R
import app.favorites.edit.FavoriteEditAdapter.FavoriteStopEditItem

/**
 * View holder for a stop item to be edited
 */
class StopViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit
) : EditViewHolder(parent, itemTouchHelper, onItemSelected) {
    private val primaryView: TextView
    private val secondaryView: TextView
    private val tertiaryView: TextView

    init {
        itemView.findViewById<ViewStub>(R.id.content)
            .apply {
                layoutResource = R.layout.favorite_list_stop_item
                // The views are captured from the inflated layout, since the stub is replaced
                // after its single inflate.
                inflate().let {
                    primaryView = it.findViewById(R.id.header)
                    secondaryView = it.findViewById(R.id.subtext)
                    tertiaryView = it.findViewById(R.id.bubble)
                }
            }
    }

    fun bind(item: FavoriteStopEditItem, isChecked: Boolean, isLast: Boolean) {
        // The base bind sets the checkbox and border first. The text fields come from the item's
        // Stop, not from its name.
        super.bind(isChecked, isLast)
        primaryView.text = item.stop.routeName
        secondaryView.text = item.stop.pathName
        tertiaryView.text = item.stop.stopName
        primaryView.requestLayout()
    }
}
