/*
 * Holds the views of one favorite route row and passes its clicks to a Listener. The click
 * handlers are wired once in init. bind, called for each item shown, stores the current
 * FavoriteRoute and fills the texts and the favorite button image. The handlers read that stored
 * item, so they report whatever was bound last.
 */
package app.favorites2

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.extensions.increaseTouchArea
import app.res.DrawableIds
import app.res.IdIds
import app.settings.SettingsHelper
import app.settings.TextFormatter
import app.transit.FavoriteRoute

class FavoriteViewHolder(itemView: View, private val listener: Listener?) :
    RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(IdIds.favoriteRouteTitle)
    private val subtitleView: TextView = itemView.findViewById(IdIds.favoriteRouteSubtitle)
    private val favoriteButton: ImageButton = itemView.findViewById(IdIds.favoriteButton)
    private val distanceView: TextView = itemView.findViewById(IdIds.favoriteRouteDistance)

    /**
     * bind must run before any click, since reading this lateinit field before it is set throws.
     */
    private lateinit var favoriteRoute: FavoriteRoute

    init {
        with(itemView) {
            setOnClickListener { onItemClick(it) }
            setOnLongClickListener { onItemLongClick(it) }
        }
        favoriteButton.setOnClickListener { onFavoriteClick(it) }
        favoriteButton.increaseTouchArea()

        val context = itemView.context
        val config = SettingsHelper(context)
        // The title color is read once per holder, not per bind, so a changed setting shows only
        // in holders created afterwards.
        titleView.setTextColor(config.appColorDarkValue)
    }

    private fun onItemClick(v: View) {
        listener?.onItemClick(favoriteRoute)
    }

    private fun onItemLongClick(v: View): Boolean {
        listener?.onItemLongClick(favoriteRoute)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }

    private fun onFavoriteClick(v: View) {
        listener?.onFavoriteClick(favoriteRoute)
    }

    fun bind(item: FavoriteRoute) {
        this.favoriteRoute = item
        val route = item.route

        titleView.text = route.routeName
        distanceView.text = TextFormatter.formatProvider(route.provider)
        subtitleView.text = route.description
        // Set on every bind because holders are recycled, so the icon always matches the current
        // item's favorite flag.
        favoriteButton.setBackgroundResource(
            if (favoriteRoute.favorite) DrawableIds.favoriteSelected else DrawableIds.favoriteUnselected
        )
    }

    /**
     * The listener is nullable in the constructor; with null, all three clicks are ignored.
     */
    interface Listener {
        fun onItemClick(favoriteRoute: FavoriteRoute)
        fun onFavoriteClick(favoriteRoute: FavoriteRoute)
        fun onItemLongClick(favoriteRoute: FavoriteRoute)
    }
}
