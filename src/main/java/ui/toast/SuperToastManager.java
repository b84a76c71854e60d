/*
 * Shows one toast view at a time over the attached activity. It slides the toast up from below
 * while widening its clip bounds, then reverses both after a delay. show() forwards the builder's
 * values to showToast, which on the main thread puts the content into the single ToastContainer,
 * waits for a layout pass, animates in when needed and queues ANIMATE_TOAST_OUT on ToastHandler.
 * The handler runs animateOut, whose end or cancel clears the container and notifies the
 * DismissListener. The activity, the deadline and the container outlive activity changes, so each
 * activity must call attach or attachToContainer and later detach, and attach re-shows a toast
 * whose deadline has not passed.
 */
package ui.toast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;

import fragment.ToastFragment;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import com.yahoo.mobile.client.share.animatedview.AnimatedView;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.HashMap;

/**
 * Singleton class for handling the representation of a single toast
 *
 */
public class SuperToastManager {
    private static final SuperToastManager INSTANCE = new SuperToastManager();
    /**
     * cancelAnimations replaces this with a new set, so each run of animateIn or animateOut starts
     * with an empty set and none of the old listeners.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private Activity activity;
    /**
     * Copied from the builder's hide-on-tap flag. attachToContainer keeps an unexpired toast on
     * the new activity when this is true and clears it when false, unless reset is passed.
     */
    private boolean persistent = true;
    /**
     * Absolute wall-clock time in milliseconds. It is set only for dismissible toasts and is
     * zeroed each time ANIMATE_TOAST_OUT is handled, so 0 means any current time counts as
     * expired.
     */
    private long displayUntilMillis;
    private final ToastContainer container = new ToastContainer();
    private final ToastHandler handler = new ToastHandler();
    private DismissListener listener;
    private ObjectAnimator slideAnimator;
    /**
     * Maps fragment tags to listeners. attachToContainer re-binds each listener to the fragment
     * found again under its tag and drops tags whose fragment is gone.
     */
    private HashMap<String, ToastFragment.FragmentListener> fragmentListeners;
    private ObjectAnimator clipAnimator;

    public static synchronized SuperToastManager getInstance() {
        return INSTANCE;
    }

    private SuperToastManager() {
    }

    /**
     * Listeners are removed before cancel() so the out-animation's cancel callback does not clear
     * a toast that is being shown again. Does nothing until prepareAnimators has run once, because
     * slideAnimator is null before that.
     */
    private void cancelAnimations() {
        if (slideAnimator != null && animatorSet != null) {
            animatorSet.removeAllListeners();
            slideAnimator.removeAllListeners();
            slideAnimator.removeAllUpdateListeners();
            animatorSet.cancel();
            animatorSet = new AnimatorSet();
        }
    }


    /**
     * Gives 0 when translationY equals the height (fully below) and 1 at translationY 0. For
     * example, height 200 and translationY 50 give (200 - 50) / 200 = 0.75. A height of 0 or a
     * negative translation returns 1.
     */
    private float computeSlideProgress() {
        float trueTranslation = getContainerHeight() - container.getView().getTranslationY();
        if (trueTranslation > getContainerHeight() || getContainerHeight() == 0) {
            return 1;
        }
        return trueTranslation / getContainerHeight();
    }

    private void showToast(@NonNull View view, @Nullable Drawable icon, int durationInMillis, boolean hideOnTap, @Nullable AnimatedView animatedView, boolean dismissible, final int bottomMargin, ViewGroup iconContainer, Drawable defaultIcon) {
        this.persistent = hideOnTap;
        // The activity is checked here and again inside the runnable, because it may become
        // invalid before the main thread runs it.
        if (util.StringUtils.isInvalidActivity(activity)) {
            if (Log.logLevel <= 5) {
                Log.warn("FujiSuperToast", "Can't show toast. No active activity.");
            }
            return;
        }
        final int duration = durationInMillis;
        final View content = view;
        final Drawable backdrop = icon;
        final AnimatedView animationView = animatedView;
        final ViewGroup iconViewGroup = iconContainer;
        final Drawable iconImage = defaultIcon;
        threading.MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (util.StringUtils.isInvalidActivity(activity)) {
                    if (Log.logLevel <= 5) {
                        Log.warn("FujiSuperToast", "Can't show toast. No active activity.");
                    }
                    return;
                }
                // Read before setViews, so it reflects whether the container had been laid out
                // before this toast. A container with no height is first pushed down by its own
                // height so the slide has a start point.
                final boolean needsToScootIn = container.getView() == null || container.getView().getHeight() == 0;
                setViews(content, backdrop, animationView, iconViewGroup, iconImage);
                // A margin of 0 or less falls back to 12, which setMarginBottom passes through
                // dpToPx.
                setBottomMargin(bottomMargin > 0 ? bottomMargin : 12);
                // Removes a pending hide from an earlier toast so it cannot take down this one. A
                // new hide is queued after layout.
                handler.removeMessages(ToastHandler.ANIMATE_TOAST_OUT);
                // Positions and animator values need real sizes, so the work waits for the next
                // layout pass. The listener removes itself so it runs only once per show.
                container.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                View toastContainer = container.getView();
                                if (toastContainer != null) {
                                    toastContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    if (needsToScootIn) {
                                        container.moveOnscreen();
                                    }
                                    long timer = duration;
                                    if (!isVisibleOnScreen()) {
                                        animateIn();
                                        // Adds the slide time scaled by the progress read right
                                        // after the animation starts. For example, duration 2000
                                        // with progress 0.5 gives 2000 + 150 = 2150 ms.
                                        timer += (long) (computeSlideProgress() * 300);
                                    } else {
                                        // The toast is already fully on screen, so there is no
                                        // slide; only the animated view is triggered after a 10 ms
                                        // post.
                                        if (container.getAnimatedView() != null) {
                                            container.getAnimatedView().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (container.getAnimatedView() != null)
                                                        container.getAnimatedView().k();
                                                }
                                            }, 10);
                                        }
                                    }
                                    // Non-dismissible toasts get no deadline and no queued hide.
                                    // They stay until some other code sends ANIMATE_TOAST_OUT, as
                                    // the builder's action click does.
                                    if (dismissible) {
                                        displayUntilMillis = System.currentTimeMillis() + timer;
                                        handler.sendMessageDelayed(handler.obtainMessage(ToastHandler.ANIMATE_TOAST_OUT), timer);
                                    }
                                }
                            }
                        });

            }
        }


        );
    }

    /**
     * The iconView drawable becomes the icon container's background, and defaultIcon becomes the
     * background of the whole toast container.
     */
    private void setViews(@NonNull View content, @NonNull Drawable iconView, @Nullable AnimatedView
            animatedView, @Nullable ViewGroup iconContainer, @NonNull Drawable defaultIcon) {
        container.setContent(content);
        if (iconContainer != null) {
            iconContainer.setBackground(iconView);
        }
        container.setBackground(defaultIcon);
        container.setAnimatedView(animatedView);
    }

    private void setBottomMargin(int margin) {

        container.setMarginBottom(margin);
    }


    /**
     * Builds animators for the show direction after cancelling any running ones. The slide
     * animator moves the toastContent child, and this listener copies the same value onto the
     * container's translationY. On any frame where the progress is exactly 1, the animated view is
     * triggered after 10 ms.
     */
    private void animateIn() {
        cancelAnimations();
        prepareAnimators(true);

        slideAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        container.getView().setTranslationY((Float) animation.getAnimatedValue());
                        float progress = SuperToastManager.getInstance().computeSlideProgress();
                        if (progress == 1) {
                            if (container.getAnimatedView() != null) {
                                container.getAnimatedView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (container.getAnimatedView() != null)
                                            container.getAnimatedView().k();
                                    }
                                }, 10);

                            }
                        }
                    }
                });
        animatorSet.playTogether(slideAnimator, clipAnimator);
        animatorSet.start();
    }

    /**
     * Mirrors animateIn in the hide direction. The toast is cleared when the set ends or is
     * cancelled; a later cancelAnimations strips this listener first, so a new show that
     * interrupts the hide does not clear the new content.
     */
    private void animateOut() {
        if (container.getView() == null) {
            if (Log.logLevel <= 5) {
                Log.warn("FujiSuperToast", "animateToastOut, mToastContainer is null");
            }
            return;
        }
        cancelAnimations();
        prepareAnimators(false);
        slideAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        container.getView().setTranslationY((Float) animation.getAnimatedValue());
                    }
                });

        animatorSet.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        onFinished();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        onFinished();
                                    }

                                    private void onFinished() {
                                        container.dismissToast();
                                    }
                                }
        );
        animatorSet.playTogether(slideAnimator, clipAnimator);
        animatorSet.start();
    }

    /**
     * Both 300 ms animators come from the container's current size, so this must run after layout.
     * The distance is the bottom margin plus the height. For example, height 120 and margin 36
     * slide from 156 to 0 when showing, while the clip grows from (0,0,w,0) to (0,0,w,156); hiding
     * swaps the start and end values.
     */
    private void prepareAnimators(boolean show) {
        int v = container.getView().getHeight();
        int containerWidth = container.getView().getWidth();

        float translationValue = container.getBottomMargin() + v;
        Rect startBounds = new Rect(0, 0, containerWidth, 0);
        Rect viewRect = new Rect(0, 0, containerWidth, v + container.getBottomMargin());
        this.clipAnimator = ObjectAnimator.ofObject(container.getView(), "clipBounds", new RectEvaluator(), show ? startBounds : viewRect, show ? viewRect : startBounds);
        this.clipAnimator.setDuration(300);

        slideAnimator = ObjectAnimator.ofFloat(container.getView().findViewById(ViewIds.toastContent), "translationY", show ? translationValue : 0, show ? 0 : translationValue);
        slideAnimator.setDuration(300);
    }

    /**
     * Sets the absolute deadline, not a length of time. The handler passes 0 so that a later
     * attach treats the hidden toast as expired.
     */
    @VisibleForTesting
    public void setDurationMillis(long millis) {
        this.displayUntilMillis = millis;
    }

    /**
     * The toast counts as visible only when it has been laid out and has no vertical translation.
     * A toast partway through its slide is not visible, so showToast starts the slide-in again.
     */
    private boolean isVisibleOnScreen() {
        int height = container.getView().getHeight();
        if (height == 0) {
            return false;
        }
        return container.getView().getTranslationY() == 0;

    }


    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void release() {

    }


    public void show(@NonNull ToastBuilder builder) {
        // The builder's icon tint value is passed in the bottomMargin position, where 0 or less
        // selects the default margin.
        showToast(builder.getView(), builder.getIcon(), builder.getDuration(), builder.isHideOnTap(), builder.getAnimatedView(), builder.isDismissible(), builder.getIconTint(), builder.getIconContainer(), builder.getDefaultIcon());
    }


    public void attach(Activity activity, boolean reset) {
        attachToContainer(activity, reset, null);
    }


    /**
     * Moves the single container into the new parent: iconContainer when given, otherwise
     * android.R.id.content. An unexpired toast is kept, and its hide is queued for the time left;
     * for example, a deadline 1800 ms away gives an 1800 ms delay. Otherwise the container is
     * emptied and the listener is told.
     */
    public void attachToContainer(Activity activity, boolean reset, @Nullable ViewGroup iconContainer) {

        this.activity = activity;
        container.attach(activity, iconContainer);
        long currentTimeInMillis = System.currentTimeMillis();
        if (currentTimeInMillis < displayUntilMillis) {
            if (persistent || reset) {
                // Placed above its slot by its own height rather than below it.
                container.moveOffscreenTop();
                handler.sendMessageDelayed(handler.obtainMessage(ToastHandler.ANIMATE_TOAST_OUT), displayUntilMillis - currentTimeInMillis);
            } else {
                container.dismissToast();
            }
        } else {
            container.dismissToast();
        }

        if (fragmentListeners != null) {
            for (String tag : fragmentListeners.keySet()) {
                // Listeners are only re-bound when the activity is a FragmentActivity; with any
                // other activity this cast throws.
                ToastFragment fragment = (ToastFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    if (Log.logLevel <= 3) {
                        Log.debug("FujiSuperToast", "re-attaching " + tag + " listener");
                    }
                    fragment.setFragmentListener(fragmentListeners.get(tag));
                } else {
                    fragmentListeners.remove(tag);
                }
            }
        }

    }


    /**
     * Calls from any activity other than the attached one are ignored. end() runs the set's end
     * listeners, so a hide that is in progress finishes and clears the toast before the container
     * is removed.
     */
    public void detach(Activity activity) {
        if (activity == this.activity) {
            handler.removeMessages(ToastHandler.ANIMATE_TOAST_OUT);
            if (animatorSet != null) {
                animatorSet.end();

            }
            container.detach();
            this.activity = null;
        }
    }

    public Activity getAttachedActivity() {
        return activity;
    }

    public DismissListener getListener() {
        return listener;
    }

    /**
     * Returns 0 when there is no container view, which computeSlideProgress treats as fully shown.
     */
    public int getContainerHeight() {
        if (container.getView() != null) {
            return container.getView().getHeight();
        } else {
            return 0;
        }
    }

    public ToastHandler getDismissHandler() {
        return handler;
    }

    /**
     * Holds the one inflated container view, along with the content, background and animated view
     * that are put back into it whenever it moves to a new parent.
     */
    static class ToastContainer {
        private ViewGroup etoast;
        private Drawable background;
        private int bottomMargin;
        private View content;
        private ViewGroup parent;
        private AnimatedView animatedView;

        private ToastContainer() {
        }

        /**
         * On the first attach the layout is inflated and its bottom margin is read. Later, a
         * container still inside another parent is taken out of it and emptied. The stored
         * background and content are then added back, so a toast survives a change of activity.
         */
        public void attach(Activity activity, @Nullable ViewGroup iconcontainer) {
            if (iconcontainer == null) {
                this.parent = (ViewGroup) activity.findViewById(android.R.id.content);
            } else {
                this.parent = iconcontainer;
            }
            if (etoast == null) {
                this.etoast = (ViewGroup) LayoutInflater.from(activity.getApplicationContext()).inflate(LayoutIds.toastContainer, this.parent, false);

                // The margin from the layout, in pixels, is used until setMarginBottom replaces
                // it.
                this.bottomMargin = ((ViewGroup.MarginLayoutParams) etoast.getLayoutParams()).bottomMargin;
            } else if (etoast.getParent() != null) {
                ((ViewGroup) etoast.getParent()).removeView(etoast);
                etoast.removeAllViews();
            } else {
                this.etoast.removeAllViews();
            }

            etoast.setBackground(background);

            if (content != null) {
                this.etoast.addView(content);
            }
            this.parent.addView(this.etoast);
            etoast.setClickable(true);
        }


        /**
         * Drops the view reference so the next attach inflates a new container. The content field
         * is kept and is added to that new container.
         */
        public void detach() {
            parent = null;
            if (etoast != null) {
                this.etoast.removeAllViews();
                ((ViewGroup) etoast.getParent()).removeView(etoast);
                etoast = null;
            }
        }


        /**
         * Clearing content means a later attach re-adds nothing. The listener is called on every
         * clear, including when attach drops an expired toast.
         */
        public void dismissToast() {
            etoast.removeAllViews();
            this.content = null;
            if (SuperToastManager.getInstance().getListener() != null) {
                SuperToastManager.getInstance().getListener().onDismiss();
            }
        }

        /**
         * Returns -1 when there is no container view.
         */
        public int getBottomMargin() {
            if (etoast == null) {
                return -1;
            }
            return bottomMargin;
        }

        public View getView() {
            return etoast;
        }

        @Nullable
        public AnimatedView getAnimatedView() {
            return animatedView;
        }

        public void setAnimatedView(@Nullable AnimatedView animatedView) {
            this.animatedView = animatedView;
        }

        public void setBackground(Drawable drawable) {
            this.background = drawable;
            if (this.etoast != null) {
                this.etoast.setBackground(drawable);
            }
        }

        /**
         * The margin goes through dpToPx with the container's context. The result is stored so
         * that prepareAnimators uses the same pixel value as the layout.
         */
        public void setMarginBottom(int margin) {
            if (etoast != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) etoast.getLayoutParams();
                bottomMargin = (int) app.extensions.ResourceExtensionsKtKt.dpToPx(margin, etoast.getContext());
                params.bottomMargin = bottomMargin;
                etoast.setLayoutParams(params);
            }
        }

        /**
         * Moves the container up by its own height.
         */
        public void moveOffscreenTop() {
            etoast.setTranslationY(getView().getHeight() * -1);
        }

        /**
         * Moves the container down by its own height, which is the start position for the slide
         * up.
         */
        public void moveOnscreen() {
            etoast.setTranslationY(etoast.getHeight());
        }

        /**
         * Removes whatever the container held before adding the new content, so it holds only this
         * content view.
         */
        public void setContent(View content) {
            this.content = content;
            this.content.setId(content.getId());
            if (etoast != null) {
                etoast.removeAllViews();
                etoast.addView(this.content);
            }
        }
    }

    /**
     * Bound to the main looper, so the hide runs on the UI thread whichever thread sends the
     * message. showToast, attachToContainer and the builder's action click queue it; showToast and
     * detach remove it.
     */
    public static class ToastHandler extends Handler {
        public static final int ANIMATE_TOAST_OUT = 1;

        public ToastHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ANIMATE_TOAST_OUT:
                    SuperToastManager.getInstance().animateOut();
                    // Zeroes the deadline after starting the hide so a later attach will not bring
                    // the toast back.
                    SuperToastManager.getInstance().setDurationMillis(0);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public interface DismissListener {
        /**
         * Receive notification that this view has now been dismissed
         */
        void onDismiss();


    }

    public interface ToastAnchor {
    }
}
