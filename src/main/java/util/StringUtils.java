package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

public final class StringUtils {
    private StringUtils() {
    }

    /** True when there is no activity or it is finishing or destroyed. */
    public static boolean isInvalidActivity(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Returns a runnable that widens the touch area of view inside parent by the given dimension
     * resources on each side. Post it, so the bounds are read after layout.
     */
    public static Runnable createLayoutRunnable(final Context context, final ViewGroup parent, final View view,
                                                final int leftRes, final int topRes, final int rightRes, final int bottomRes) {
        return new Runnable() {
            @Override
            public void run() {
                Resources resources = context.getResources();
                Rect bounds = new Rect();
                view.getDrawingRect(bounds);
                parent.offsetDescendantRectToMyCoords(view, bounds);
                bounds.left -= resources.getDimensionPixelSize(leftRes);
                bounds.top -= resources.getDimensionPixelSize(topRes);
                bounds.right += resources.getDimensionPixelSize(rightRes);
                bounds.bottom += resources.getDimensionPixelSize(bottomRes);
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        };
    }
}
