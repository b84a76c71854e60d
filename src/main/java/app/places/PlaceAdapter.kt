/*
 * Shows a list of NearbyPlace items as RecyclerView rows, one name per row. setPlaces replaces the
 * whole list and refreshes every row. Row taps report the tapped adapter position to the
 * OnItemClickListener, and its owner maps that position back to a place with getPlace.
 */
package app.places

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.place2.NearbyPlace
import app.res.IdIds
import app.res.StringIds

class PlaceAdapter() : RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder>() {

    private var recyclerView: RecyclerView? = null
    private val places = mutableListOf<NearbyPlace>()
    /**
     * Set only by the secondary constructor and read in onCreateViewHolder, so rows can be created
     * only after the adapter was built with a listener.
     */
    private lateinit var itemClickListener: OnItemClickListener

    constructor(itemClickListener: OnItemClickListener) : this() {
        this.itemClickListener = itemClickListener
    }

    /**
     * The items are copied into the adapter's own list, so later changes to newPlaces are not seen
     * until setPlaces is called again.
     */
    fun setPlaces(newPlaces: List<NearbyPlace>) {
        this.places.clear()
        this.places.addAll(newPlaces)
        this.notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 until the list size, including -1.
     */
    fun getPlace(index: Int): NearbyPlace {
        return places[index]
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        if (position < places.size) {
            holder.bind(places[position])
        }
    }

    override fun getItemCount(): Int {
        return this.places.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, parentType: Int): PlaceViewHolder {
        return PlaceViewHolder(parent, itemClickListener)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    class PlaceViewHolder(parent: ViewGroup, onClickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                StringIds.nearbyPlaceItem,
                parent,
                false
            )
        ) {
        private val nameView: TextView = itemView.findViewById(IdIds.placeName)

        init {
            // Set up the click listener within the ViewHolder
            itemView.setOnClickListener { onClickListener.onItemClick(adapterPosition) }
        }

        fun bind(nearbyPlace: NearbyPlace) {
            nameView.text = nearbyPlace.place.displayName
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
