/*
 * Renders breaking-news entries in a list, inflating a row per item and styling its label by kind:
 * bus items get a fixed colour resource and label, HL items get the app's dark colour from
 * settings. Each filled row stores its item in the view tag. getView uses that tag to decide
 * whether a recycled row can be reused, and the single shared click listener uses it to recover
 * the clicked item. Clicks reach the caller only after setListener has been called; until then
 * they are dropped.
 */
package news.breaking

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.R
import app.settings.SettingsHelper

class BreakingNewsAdapter : ArrayAdapter<BreakingNewsItem> {
    private var listener: ItemClickListener? = null

    /**
     * Lazy values are resolved on first use and then shared by every row this adapter binds.
     */
    private val busTint: ColorStateList by lazy { ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bus_breaking_tint)) }
    /**
     * The settings colour is read once per adapter, so a later change to it is not seen by rows
     * bound afterwards.
     */
    private val hlTint: ColorStateList by lazy { ColorStateList.valueOf(SettingsHelper(context).appColorDarkValue) }

    private val busLabel by lazy { context.getString(R.string.bus_breaking_label) }
    private val busDescription by lazy { context.getString(R.string.bus_breaking_description) }
    private val hlLabel by lazy { context.getString(R.string.hl_breaking_label) }
    /**
     * One listener instance serves all rows; it tells them apart only by each row's tag.
     */
    private val itemClickListener = View.OnClickListener { onItemClick(it) }

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(context: Context, resource: Int, objects: Array<out BreakingNewsItem>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<out BreakingNewsItem>
    ) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(context: Context, resource: Int, objects: List<BreakingNewsItem>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<BreakingNewsItem>
    ) : super(
        context, resource, textViewResourceId, objects
    )

    /**
     * Clicks on views whose tag is not a BreakingNewsItem, or made before a listener is set, do
     * nothing.
     */
    private fun onItemClick(view: View?) {
        val breakingItem: BreakingNewsItem? = view?.tag as? BreakingNewsItem
        breakingItem?.let {
            listener?.onItemClicked(it)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val breakingItem: BreakingNewsItem? = getItem(position)

        // A recycled view is kept only when its tag equals this position's item (data-class
        // equality on title and url); otherwise a fresh row is inflated. For example, a row last
        // showing item A offered for item B is discarded and a new one inflated.
        val view = if (convertView == null || convertView.tag != breakingItem) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.breaking_news_item, parent, false).apply {
                setOnClickListener(itemClickListener)
            }
        } else {
            convertView
        }

        // With no item the view is returned without setting its text, tag or description.
        if (breakingItem == null) return view

        val title: String
        // The when is exhaustive over the sealed class, so title is always assigned; a new
        // subclass needs its own branch here.
        when (breakingItem) {
            is BreakingNewsItem.BusBreakingItem -> {
                view.findViewById<TextView>(R.id.breaking_news_label).apply {
                    backgroundTintList = busTint
                    text = busLabel
                }
                title = breakingItem.getTitle()
            }
            is BreakingNewsItem.HLBreakingItem -> {
                view.findViewById<TextView>(R.id.breaking_news_label).apply {
                    backgroundTintList = hlTint
                    text = hlLabel
                }
                title = breakingItem.getTitle()
            }
        }
        view.findViewById<TextView>(R.id.breaking_news_title).text = title
        // This tag is what the reuse check above and onItemClick both read.
        view.tag = breakingItem
        // The spoken description combines the kind's description with the title.
        view.contentDescription =
            parent.context.getString(R.string.breaking_news_content_description, describeItem(breakingItem), title)
        return view
    }

    private fun describeItem(item: BreakingNewsItem): String {
        // Bus rows use a separate description string, while HL rows reuse their visible label.
        return when (item) {
            is BreakingNewsItem.BusBreakingItem -> busDescription
            is BreakingNewsItem.HLBreakingItem -> hlLabel
        }
    }

    interface ItemClickListener {
        fun onItemClicked(item: BreakingNewsItem)
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }
}
