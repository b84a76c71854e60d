/*
 * Inflates a prompt layout and animates it in two steps: the scale view grows to 1.35 times its
 * size over one second, and then the fade view fades in to full opacity over one second. The
 * animation runs when the view is created and again each time the fragment becomes visible. Hiding
 * the fragment resets both views, so the next showing replays from the start.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

public class AnimatedPromptFragment extends Fragment {
    View fadeView;
    View scaleView;

    public static AnimatedPromptFragment newInstance() {
        return new AnimatedPromptFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(Layouts.animatedPromptFragment, container, false);
        fadeView = v.findViewById(ViewIds.animatedPromptFade);
        scaleView = v.findViewById(ViewIds.animatedPromptScale);
        startAnimation();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before onCreateView has found the views, so nothing is
        // touched until both views are set.
        if (fadeView != null && scaleView != null) {
            if (isVisibleToUser) {
                startAnimation();
            } else {
                fadeView.setAlpha(0.0f);
                scaleView.setScaleX(1.0f);
                scaleView.setScaleY(1.0f);
            }
        }
    }

    protected void startAnimation() {
        scaleView.animate().scaleX(1.35f).scaleY(1.35f)
                .setDuration(TimeUnit.SECONDS.toMillis(1)).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Chained in the end action so the fade only starts once the scale-up has
                // finished.
                fadeView.animate().alpha(1.0f).setDuration(TimeUnit.SECONDS.toMillis(1));
            }
        });
    }
}
