/*
 * Interpolates a Rect edge by edge for property animations. It returns either a new Rect or one
 * caller-supplied instance that it overwrites on every call.
 */
package ui.toast;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * This evaluator can be used to perform type interpolation between integer values that represent Rect objects.
 */
public class RectEvaluator implements TypeEvaluator<Rect> {
    /**
     * When set, this same object is changed and returned by every evaluate call, so a caller must
     * copy a result it wants to keep.
     */
    private Rect reusedRect;

    public RectEvaluator() {

    }

    public RectEvaluator(Rect reuseRect) {
        reusedRect = reuseRect;
    }


    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // Each edge is start + (end - start) * fraction, truncated toward zero; for example,
        // bottom going from 0 to 156 at fraction 0.5 gives 78.
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
        int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);
        if (reusedRect == null) {
            return new Rect(left, top, right, bottom);
        } else {
            reusedRect.set(left, top, right, bottom);
        }
        return reusedRect;
    }
}
