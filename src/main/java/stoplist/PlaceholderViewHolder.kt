/*
 * Holds a row view as given, with no binding logic.
 */
package stoplist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
}
