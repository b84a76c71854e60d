/*
 * A RecyclerView whose measured height is limited to 280dp, while its width follows the parent's
 * spec unchanged.
 */
package bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class FixedWidthRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * The parent's height spec is discarded and replaced by AT_MOST of 280dp in pixels, so at
     * density 2 the list is at most 560px tall.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Height is capped at 280dp
        val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 280f, context.resources.displayMetrics
            ).toInt(), View.MeasureSpec.AT_MOST
        )
        super.onMeasure(
            widthSpec, maxHeightMeasureSpec
        )
    }
}
