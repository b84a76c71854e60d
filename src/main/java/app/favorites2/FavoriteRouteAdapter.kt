/*
 * Feeds a list of FavoriteRoute items into a RecyclerView. Each row is inflated from
 * StringIds.favoriteRouteItem and handed to a FavoriteViewHolder, which binds the item and passes
 * clicks to the single listener given to the adapter. ListAdapter uses DIFF_CALLBACK to match old
 * and new rows by route key and to rebind only rows whose items are not equal.
 * ItemDividerDecoration draws dividers between rows but not below the last one.
 */
package app.favorites2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.decoration.ColoredDividerDecoration
import app.res.StringIds
import app.transit.FavoriteRoute

class FavoriteRouteAdapter(private val clickListener: FavoriteViewHolder.Listener) :
    ListAdapter<FavoriteRoute, FavoriteViewHolder>(DIFF_CALLBACK) {
    override fun onBindViewHolder(viewholder: FavoriteViewHolder, position: Int) {
        val item = getItem(position)
        viewholder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the root's layout params are resolved against it.
        val view = inflater.inflate(StringIds.favoriteRouteItem, parent, false)

        return FavoriteViewHolder(view, clickListener)
    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<FavoriteRoute> =
            object : DiffUtil.ItemCallback<FavoriteRoute>() {
                override fun areItemsTheSame(
                    oldItem: FavoriteRoute,
                    newItem: FavoriteRoute
                ): Boolean {
                    // Identity is the route key alone, so a route whose name or favorite flag
                    // changes keeps its row and is rebound rather than removed and inserted.
                    return oldItem.route.routeKey == newItem.route.routeKey
                }

                override fun areContentsTheSame(
                    oldItem: FavoriteRoute,
                    newItem: FavoriteRoute
                ): Boolean {
                    // Relies on FavoriteRoute's equals; any difference there, such as a toggled
                    // favorite flag, makes the adapter rebind that row.
                    return oldItem == newItem
                }
            }
    }

    class ItemDividerDecoration(@ColorInt color: Int, height: Float, inset: Int) :
        ColoredDividerDecoration(color, height, inset) {

        override fun shouldDrawDivider(parent: RecyclerView, child: View): Boolean {
            // Draws nothing when the RecyclerView holds another adapter or none.
            val adapter = parent.adapter as? FavoriteRouteAdapter ?: return false
            // NO_POSITION occurs for children being removed or not yet bound; such children get no
            // divider.
            val position = parent.getChildAdapterPosition(child)
                .takeIf { it != RecyclerView.NO_POSITION } ?: return false
            // With 5 items, position 4 is the last and gets no divider, so dividers appear only
            // between rows.
            val lastPosition = position == adapter.itemCount - 1

            return !lastPosition
        }
    }
}
