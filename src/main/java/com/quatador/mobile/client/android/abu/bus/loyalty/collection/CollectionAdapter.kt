/*
 * Feeds a list of CollectionTree items into a RecyclerView by inflating the collection item layout
 * for each row and giving that row's tree to a CollectionViewHolder to draw. Every holder shares
 * the one click listener passed in here. setTrees replaces the whole list at once.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

class CollectionAdapter(
    collectionList: List<CollectionTree>,
    private val clickListener: CollectionViewHolder.OnTreeClickListener
) : RecyclerView.Adapter<CollectionViewHolder>() {

    private var trees = collectionList

    override fun onBindViewHolder(viewHolder: CollectionViewHolder, position: Int) {
        viewHolder.bind(trees[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.collectionItem, parent, false)
        return CollectionViewHolder(view, clickListener)
    }

    // Update the collection list
    fun setTrees(collection: List<CollectionTree>) {
        trees = collection
        // This rebinds every visible row, since no comparison between the old and new lists is
        // made.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return trees.size
    }
}
