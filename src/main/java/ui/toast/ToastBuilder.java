/*
 * Inflates the toast layout once per builder and exposes chained setters. Some setters change the
 * child views at once, while others record values (duration, style, theme, flags) that are read
 * later. show() applies theme colors, hands the builder to the shared SuperToastManager, which
 * reads its getters, and then asks accessibility to announce the message. Style and theme pick
 * drawables and colors only when read, so their setters can be called in any order before show.
 */
package ui.toast;

import util.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.core.content.ContextCompat;

import app.resources2.ColorIds;
import app.resources2.DimenIds;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import com.yahoo.mobile.client.share.animatedview.AnimatedView;

/**
 * Builder class for SuperToast
 */
public class ToastBuilder {
    /**
     * Display time in milliseconds after the slide-in. With the default 0, the hide is queued for
     * only the remaining slide time.
     */
    private int duration;
    private boolean hideOnTap = true;
    private boolean dismissible = true;

    /**
     * Handed to the manager in the bottom-margin position, where 0 selects the default margin.
     */
    private int iconTint = 0;
    private boolean darkTheme = false;
    private final ViewGroup rootView;
    private final TextView messageView;
    private final TextView actionView;
    private final ViewGroup iconContainer;
    private final ImageView iconView;
    private final ImageView actionIcon;
    private Context context;
    private final ViewGroup actionContainer;
    private final View accentView;
    private ProgressBar progressBar;
    private AnimatedView animatedView;
    private int style;
    /**
     * -1 makes getAnimatedView return null, so the manager never triggers the animated view.
     */
    @RawRes
    private int animationRes = -1;
    private final TextView secondaryView;

    @SuppressLint("InflateParams")
    public ToastBuilder(Context context) {
        this.context = context;
        this.rootView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.toast, null);
        this.messageView = (TextView) rootView.findViewById(ViewIds.message);
        this.actionView = (TextView) rootView.findViewById(ViewIds.actionButton);
        this.iconContainer = (ViewGroup) rootView.findViewById(ViewIds.iconContainer);
        this.iconView = (ImageView) rootView.findViewById(ViewIds.icon);
        this.animatedView = (AnimatedView) rootView.findViewById(ViewIds.animatedView);
        this.accentView = (View) rootView.findViewById(ViewIds.accent);
        this.actionIcon=(ImageView)rootView.findViewById(ViewIds.actionIcon);
        this.actionContainer=(ViewGroup)rootView.findViewById(ViewIds.actionContainer);
        this.progressBar=(ProgressBar)rootView.findViewById(ViewIds.progressBar);
        this.secondaryView=(TextView)rootView.findViewById(ViewIds.secondaryMessage);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, DrawableIds.progressDrawable));

        rootView.post(StringUtils.createLayoutRunnable(context, rootView,  actionView, DimenIds.actionPadding, DimenIds.actionPadding, DimenIds.actionPadding, DimenIds.actionPadding));
    }

    public boolean isDismissible() {
        return this.dismissible;
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * Returns the view only when an animation resource is set; otherwise it returns null and the
     * manager skips the animated view.
     */
    @Nullable
    public AnimatedView getAnimatedView() {
        if (this.animationRes == -1) {
            return null;
        } else {
            return this.animatedView;
        }
    }

    public int getIconTint() {
        return this.iconTint;
    }

    @Nullable
    public ViewGroup getIconContainer() {
        return iconContainer;
    }

    /**
     * Styles 1, 3 and 4 have their own drawables, and style 5 depends on the theme. Any other
     * value, including the default 0, gets the default drawable; for example, style 2 gets the
     * default.
     */
    @Nullable
    public Drawable getIcon() {

        switch (style) {
            case 1:
                return ContextCompat.getDrawable(context, DrawableIds.iconBackgroundStyle1);
            case 3:
                return ContextCompat.getDrawable(context, DrawableIds.iconBackgroundStyle3);
            case 4:
                return ContextCompat.getDrawable(context, DrawableIds.iconBackgroundStyle4);
            case 5:
                return ContextCompat.getDrawable(context, darkTheme ? DrawableIds.iconBackgroundStyle5Dark : DrawableIds.iconBackgroundStyle5Light);
            default:
                return ContextCompat.getDrawable(context, DrawableIds.iconBackgroundDefault);
        }
    }


    public boolean isHideOnTap() {
        return this.hideOnTap;
    }

    /**
     * Background for the whole toast container, chosen by the theme flag.
     */
    public Drawable getDefaultIcon() {
        int resId = darkTheme ? DrawableIds.backgroundDark : DrawableIds.backgroundLight;
        return ContextCompat.getDrawable(context, resId);
    }


    @NonNull
    public View getView() {
        return this.rootView;
    }


    @NonNull
    public ToastBuilder setActionClickListener(@Nullable View.OnClickListener listener) {
        this.actionView.setOnClickListener(listener);
        return this;
    }


    /**
     * Null or empty text hides the action button, and applyColors then leaves its text color
     * untouched.
     */
    @NonNull
    public ToastBuilder setActionText(@Nullable String text) {
        if (strings.StringUtils.isEmpty(text)) {
            this.actionView.setVisibility(View.GONE);
        } else {
            this.actionView.setVisibility(View.VISIBLE);
            this.actionView.setText(text);
        }
        return this;
    }

    /**
     * The icon is optional. The click handler sends ANIMATE_TOAST_OUT to the manager's handler, so
     * tapping the action container hides the toast at once. It replaces any listener set earlier
     * through setIconClickListener.
     */
    public ToastBuilder setAction(@Nullable Drawable icon, @Nullable ActionListener listener) {
        if (icon != null) {
            setActionIcon(icon);
        }
        setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = SuperToastManager.getInstance().getDismissHandler();
                handler.sendMessage(handler.obtainMessage(SuperToastManager.ToastHandler.ANIMATE_TOAST_OUT));
            }
        });
        return this;
    }

    @NonNull
    public ToastBuilder setActionIcon(Drawable icon) {
        actionContainer.setVisibility(View.VISIBLE);
        actionIcon.setImageDrawable(icon);
        return this;
    }

    @NonNull
    public ToastBuilder setIconClickListener(@Nullable View.OnClickListener listener) {
        actionContainer.setOnClickListener(listener);
        return this;
    }


    @NonNull
    public ToastBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }


    @NonNull
    public ToastBuilder setIconTint(int color) {
        this.iconTint = color;
        return this;
    }


    /**
     * A null icon leaves the icon container as it was. A non-null icon shows the container, which
     * also lets applyColors show the accent for style 5.
     */
    @NonNull
    public ToastBuilder setIcon(@Nullable Drawable icon) {
        if (icon != null) {

            iconContainer.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
        }
        return this;
    }

    public ToastBuilder setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        return this;
    }

    @NonNull
    public ToastBuilder setMessage(@Nullable String message) {
        this.messageView.setText(message);
        return this;
    }


    @NonNull
    public ToastBuilder setHideOnTap(boolean hideOnTap) {
        this.hideOnTap = hideOnTap;
        return this;
    }

    @NonNull
    public ToastBuilder setGravity(int gravity) {
        this.messageView.setGravity(gravity);
        return this;
    }

    @NonNull
    public ToastBuilder setStyle(int style) {
        this.style = style;
        return this;
    }

    /**
     * Focus and the accessibility event are posted so they run after show has added the view. The
     * assertive live region makes later text changes announce right away.
     */
    private void announceMessage() {
        messageView.post(new Runnable() {
            @Override
            public void run() {
                messageView.requestFocus();
                messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        });
        messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
    }

    /**
     * Colors are applied here, not in the setters, because they depend on the final style, theme
     * and visibilities.
     */
    public void show() {
        applyColors();
        SuperToastManager.getInstance().show(this);
        announceMessage();
    }


    /**
     * applyColors- applies any text colors that can either make view visible based on available params or default
     */
    private void applyColors() {

        // The accent strip appears only for style 5 when an icon is visible; every other case
        // hides it.
        if (style == 5 && iconContainer.getVisibility() == View.VISIBLE) {
            accentView.setVisibility(View.VISIBLE);
            accentView.setBackgroundColor(ContextCompat.getColor(context, darkTheme ? ColorIds.accentDark : ColorIds.accentLight));

        } else {
            accentView.setVisibility(View.GONE);
        }

        if (actionView.getVisibility() == View.VISIBLE) {
            actionView.setTextColor(ContextCompat.getColor(context, darkTheme ? ColorIds.actionTextDark : ColorIds.actionTextLight));

        }
        messageView.setTextColor(ContextCompat.getColor(context, darkTheme ? ColorIds.messageTextDark : ColorIds.messageTextLight));
    }


    public interface ActionListener {


    }
}
