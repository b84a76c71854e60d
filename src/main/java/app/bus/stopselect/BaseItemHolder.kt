/*
 * Base RecyclerView view holder extended by both the group and input row holders.
 */
package app.bus.stopselect

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseItemHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView)
