/*
 * Draws one CollectionTree as a row. A collected tree (count above zero) shows its icon, name,
 * formatted count and possibly a new badge; an uncollected tree shows a placeholder image and its
 * two-digit number. bind must run before the row can be clicked, because the click handler reads
 * the lateinit tree set there. Clicks go to the optional listener only for trees with a positive
 * index and count.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.extensions.loadUrl
import app.res.DrawableIds
import app.res.IdIds
import app.res.StringIds
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

class CollectionViewHolder(itemView: View, private val listener: OnTreeClickListener?) : RecyclerView.ViewHolder(itemView) {
    // Declares an Interface with a listener to click
    interface OnTreeClickListener {
        fun onTreeClick(tree: CollectionTree)
    }

    init {
        itemView.setOnClickListener { onItemClick(it) }
    }

    private lateinit var tree: CollectionTree
    private val imageView = itemView.findViewById<ImageView>(IdIds.treeImage)
    private val indexText = itemView.findViewById<TextView>(IdIds.treeIndex)
    private val nameText = itemView.findViewById<TextView>(IdIds.treeName)
    private val badgeView = itemView.findViewById<TextView>(IdIds.newBadge)
    private val countText = itemView.findViewById<TextView>(IdIds.treeCount)

    // Only collected trees are forwarded to the listener
    private fun onItemClick(view: View) {
        val treeIndex = tree.treeIndex
        val treeCount = tree.treeCount

        // Both values must be positive: a tree with index 3 and count 0 is ignored, and so is a
        // tree with index 0.
        if (treeIndex > 0 && treeCount > 0) {
            listener?.onTreeClick(tree)
        }
    }

    private fun bindTexts(name: String, count: String) {
        nameText.text = name
        countText.text = count
    }

    fun bind(tree: CollectionTree?) {
        // A null tree leaves the earlier binding in place, including the tree that clicks will
        // report.
        if (tree == null) return
        this.tree = tree

        val counter = tree.treeCount

        // The badge needs the new flag and a positive count, so an uncollected tree never shows
        // it.
        badgeView.visibility =
            if (tree.shouldDisplayNewBadge && counter > 0) View.VISIBLE else View.GONE

        if (counter > 0) {
            // Collected tree: show its image, name and count
            imageView.loadUrl(tree.tree.details?.iconUrl ?: "")
            bindTexts(tree.tree.name ?: "", itemView.context.getString(StringIds.treeCountFormat, counter))
            // Holders are reused, so the index left over from an uncollected row must be cleared
            // here.
            indexText.text = ""
        } else {
            // Not collected yet: show a placeholder and the tree's number
            imageView.setImageResource(DrawableIds.treePlaceholder)
            // This clears a name and count left over from a collected tree that this recycled row
            // showed before.
            bindTexts("", "")
            // The number is padded to two digits, so index 7 shows as "07" and index 12 shows as
            // "12".
            indexText.text = "%02d".format(tree.treeIndex)
        }
    }
}
