// Stand-in for AnimatedView of the Yahoo share library (com.yahoo.mobile.client.share.animatedview),
// which no registry serves. Only the members that ui.toast uses: the toast layout inflates it, and
// SuperToastManager calls k() once the toast has slid in, which plays the animation.
package com.yahoo.mobile.client.share.animatedview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedView extends View {
    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view and starts its background when that is animatable. */
    public void k() {
        setVisibility(VISIBLE);
        Drawable background = getBackground();
        if (background instanceof Animatable) {
            ((Animatable) background).start();
        }
    }
}
