/*
 * Builds one list row per privacy settings link, with the link's text, an optional icon after the
 * text and an arrow at the far end. getView creates a new row on every call and does not reuse
 * convertView. The row is a RelativeLayout that holds the text at the start and the arrow at the
 * end, both centred vertically. Each row's id comes from the link's type.
 */
package privacy

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ALIGN_PARENT_END
import android.widget.RelativeLayout.ALIGN_PARENT_START
import android.widget.RelativeLayout.CENTER_VERTICAL
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.resources2.DrawableIds

/**
 * Adapter for the list of privacy settings links.
 */
class LinkListAdapter(private val links: List<PrivacySettingsLink>) : BaseAdapter() {
    override fun getCount(): Int {
        return links.size
    }

    override fun getItem(position: Int): Any {
        return links[position]
    }

    override fun getItemId(position: Int): Long {
        return links[position].type.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val link = links[position]
        val label = link.text
        val icon = link.icon
        val textView = TextView(parent.context)
        textView.text = label
        if (icon != null) {
            // The icon value is used as a drawable resource id.
            val iconId = icon.toInt()
            var d = AppCompatResources.getDrawable(textView.context, iconId)
            if (d != null) {
                // scale the icon to the text's line height
                val scale = textView.lineHeight.toFloat() / d.intrinsicHeight
                // The icon is scaled to fit the text's line height. For example, a line height of
                // 48 and a 96×96 drawable give a scale of 0.5, so the bounds are 48×48. Bounds
                // must be set here because setCompoundDrawablesRelative does not set them.
                d.setBounds(0, 0, (d.intrinsicWidth * scale).toInt(), (d.intrinsicHeight * scale).toInt())
            } else {
                d = null
            }
            textView.setCompoundDrawablesRelative(null, null, d, null)
            textView.compoundDrawablePadding = textView.resources.getDimensionPixelSize(R.dimen.bike_dimen_50dp)
        }
        val padding = textView.resources.getDimensionPixelSize(R.dimen.bike_dimen_16dp)
        // The start padding is 0 because the container adds its own horizontal padding.
        textView.setPadding(0, padding, padding, padding)
        val next = ImageView(parent.context)
        next.setImageResource(DrawableIds.ic_arrow_next)
        // The arrow is tinted with the text colour so the two match.
        next.setColorFilter(textView.currentTextColor)
        val container = RelativeLayout(parent.context)
        // AbsListView.LayoutParams is used because the list is this row's parent.
        container.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        run {
            val rp = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            rp.addRule(ALIGN_PARENT_END)
            rp.addRule(CENTER_VERTICAL)
            next.layoutParams = rp
            container.addView(next)
        }
        run {
            val lp = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            lp.addRule(ALIGN_PARENT_START)
            lp.addRule(CENTER_VERTICAL)
            textView.layoutParams = lp
            container.addView(textView)
        }
        val view = container
        val horizontalPadding = view.resources.getDimensionPixelSize(R.dimen.bike_dimen_20dp)
        view.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        return view
    }
}
