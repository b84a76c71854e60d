package app.decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView.ItemDecoration] that allows for insetting a horizontally oriented divider line
 * between elements within a [RecyclerView].
 *
 * @param color The color of the divider line
 * @param dividerHeight The height between row items/dividing line
 * @param startInset The spacing for the beginning of the horizontal line
 * @param endInset The spacing for the end of the horizontal line
 */
@Suppress("SameParameterValue")
abstract class ColoredDividerDecoration(
    @ColorInt color: Int,
    private val dividerHeight: Float,
    private val startInset: Float = 0f,
    private val endInset: Float = startInset
) : RecyclerView.ItemDecoration() {
    /**
     * Used for both the offset and the drawing, so it should give the same answer for a child in
     * both passes.
     */
    abstract fun shouldDrawDivider(parent: RecyclerView, view: View): Boolean

    private val paint = Paint().apply { setColor(color) }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (shouldDrawDivider(parent, view)) {
            // Reserves space below the child; the float is truncated, so a dividerHeight of 1.5f
            // reserves 1px.
            outRect.set(0, 0, 0, dividerHeight.toInt())
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Undone by restore() below, so the padding clip does not affect later drawing on this
        // canvas.
        canvas.save()

        // Horizontal extent excludes the list padding; startInset and endInset shrink it further.
        val startBound = parent.paddingLeft
        val endBound = parent.width - parent.paddingRight
        parent.also { recyclerView ->
            if (recyclerView.clipToPadding) {
                canvas.clipRect(
                    startBound,
                    recyclerView.paddingTop,
                    endBound,
                    recyclerView.height - recyclerView.paddingBottom
                )
            }
        }

        val childViews = mutableListOf<View>()
        for (i in 0 until parent.childCount) {
            parent.getChildAt(i)?.let { childViews.add(it) }
        }
        childViews.filter { child -> shouldDrawDivider(parent, child) }.forEach { child ->
            val top = child.bottom + child.translationY
            // The rect spans dividerHeight pixels starting at the child's bottom edge. With child
            // bottom 200 and height 2, it covers y 200 to 202.
            val bottom = (top + dividerHeight).toInt()
            canvas.drawRect(
                startBound + startInset,
                top,
                endBound - endInset,
                bottom.toFloat(),
                paint
            )
        }
        canvas.restore()
    }
}
