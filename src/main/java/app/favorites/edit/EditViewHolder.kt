/*
 * Shared base for rows in the favorites edit list. It inflates a common row with a delete checkbox
 * and a drag handle, starts a drag on the supplied ItemTouchHelper from the handle, and forwards
 * checkbox clicks with the row's current position to the supplied callback. Subclasses fill in the
 * row content.
 */
package app.favorites.edit

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.extensions.increaseTouchArea

/**
 * Abstract edit view holder that holds common edit layout and actions
 */
@SuppressLint("ClickableViewAccessibility")
abstract class EditViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.favorite_item_edit, parent, false)
) {
    /**
     * Declared lazy, but the init block reads both views, so both lookups happen when the holder
     * is built.
     */
    private val checkBox: Lazy<CheckBox> =
        lazy { itemView.findViewById(R.id.delete_checkbox) }

    private val imageView: Lazy<ImageView> =
        lazy { itemView.findViewById(R.id.drag_handler) }

    private val checkBoxValue: CheckBox
        get() = checkBox.value

    private val imageViewValue: ImageView
        get() = imageView.value

    init {
        // A drag starts on the first touch of the handle and that event is consumed. Every other
        // event returns false so it passes on.
        imageViewValue.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(this)
                true
            } else {
                false
            }
        }
        checkBoxValue.setOnClickListener {
            // The position is read at click time, so it reflects moves made after the row was
            // bound.
            onItemSelected(bindingAdapterPosition)
        }
        checkBoxValue.increaseTouchArea()
    }

    fun bind(isChecked: Boolean, isLast: Boolean) {
        checkBoxValue.isChecked = isChecked
        val newBackground = when {
            // Only the last row gets the bottom-border drawable; every other row gets the plain
            // border.
            isLast -> ContextCompat.getDrawable(
                itemView.context,
                R.drawable.bg_white_rect_bottom_border
            )
            else -> ContextCompat.getDrawable(itemView.context, R.drawable.bg_white_rect_border)
        }
        itemView.background = newBackground
    }
}
