// Stand-in for the BubbleLayout view library (com.daasuu:BubbleLayout), which no registry serves.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawn as a filled rounded bubble with a triangular arrow on one side. The padding
 * on the arrow side is widened by the arrow height, so children never overlap the arrow.
 * Only what ToolTipPopup uses is here: the bubble color, the arrow side and the arrow position.
 */
public class BubbleLayout extends FrameLayout {

    // In the order of ArrowDirection.
    private static final int SIDE_LEFT = 0;
    private static final int SIDE_TOP = 1;
    private static final int SIDE_RIGHT = 2;
    private static final int SIDE_BOTTOM = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();
    private final RectF bodyRect = new RectF();

    private final float arrowWidth;
    private final float arrowHeight;
    private final float cornerRadius;

    // Padding as set by the layout, before the arrow height is added on the arrow side.
    private final int basePaddingLeft;
    private final int basePaddingTop;
    private final int basePaddingRight;
    private final int basePaddingBottom;

    private int arrowSide = SIDE_LEFT;
    // Distance in px from the left edge (top and bottom arrows) or the top edge (left and right
    // arrows) to the start of the arrow's base.
    private float arrowPosition;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arrowWidth = 8 * density;
        arrowHeight = 8 * density;
        cornerRadius = 4 * density;
        arrowPosition = 12 * density;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        basePaddingLeft = getPaddingLeft();
        basePaddingTop = getPaddingTop();
        basePaddingRight = getPaddingRight();
        basePaddingBottom = getPaddingBottom();

        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        applyArrowPadding();
    }

    /**
     * Sets the fill color of the bubble and its arrow.
     */
    public BubbleLayout setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    /** Puts the arrow on the given side. */
    public BubbleLayout setArrowDirection(ArrowDirection direction) {
        arrowSide = direction.ordinal();
        applyArrowPadding();
        invalidate();
        return this;
    }

    /**
     * Sets, in px, where the arrow's base starts along its side.
     */
    public BubbleLayout setArrowPosition(float position) {
        arrowPosition = position;
        invalidate();
        return this;
    }

    private void applyArrowPadding() {
        int extra = (int) Math.ceil(arrowHeight);
        setPadding(
                basePaddingLeft + (arrowSide == SIDE_LEFT ? extra : 0),
                basePaddingTop + (arrowSide == SIDE_TOP ? extra : 0),
                basePaddingRight + (arrowSide == SIDE_RIGHT ? extra : 0),
                basePaddingBottom + (arrowSide == SIDE_BOTTOM ? extra : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        bodyRect.set(
                arrowSide == SIDE_LEFT ? arrowHeight : 0,
                arrowSide == SIDE_TOP ? arrowHeight : 0,
                width - (arrowSide == SIDE_RIGHT ? arrowHeight : 0),
                height - (arrowSide == SIDE_BOTTOM ? arrowHeight : 0));
        canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, paint);

        // Keep the arrow's base on the straight part of its side, clear of the rounded corners.
        boolean horizontalSide = arrowSide == SIDE_TOP || arrowSide == SIDE_BOTTOM;
        float sideLength = horizontalSide ? width : height;
        float start = Math.max(cornerRadius, Math.min(arrowPosition, sideLength - cornerRadius - arrowWidth));

        arrowPath.reset();
        switch (arrowSide) {
            case SIDE_TOP:
                arrowPath.moveTo(start, arrowHeight);
                arrowPath.lineTo(start + arrowWidth / 2, 0);
                arrowPath.lineTo(start + arrowWidth, arrowHeight);
                break;
            case SIDE_BOTTOM:
                arrowPath.moveTo(start, height - arrowHeight);
                arrowPath.lineTo(start + arrowWidth / 2, height);
                arrowPath.lineTo(start + arrowWidth, height - arrowHeight);
                break;
            case SIDE_RIGHT:
                arrowPath.moveTo(width - arrowHeight, start);
                arrowPath.lineTo(width, start + arrowWidth / 2);
                arrowPath.lineTo(width - arrowHeight, start + arrowWidth);
                break;
            default:
                arrowPath.moveTo(arrowHeight, start);
                arrowPath.lineTo(0, start + arrowWidth / 2);
                arrowPath.lineTo(arrowHeight, start + arrowWidth);
                break;
        }
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
        super.onDraw(canvas);
    }
}
