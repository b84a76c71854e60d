package stoplist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds

/**
 * The adapter provides [getItemCount] = 1 and a [PlaceholderViewHolder] for that item
 */
class StopPlaceholderAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The placeholder-adapter only supports a single view, so provide constant 1
     */
    override fun getItemCount(): Int = 1

    /**
     * Does nothing
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    /**
     * Inflates the view for the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = PlaceholderViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutIds.listitem_stop_placeholder, parent, false)
    )
}
