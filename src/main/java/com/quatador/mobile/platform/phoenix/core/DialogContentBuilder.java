package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Fills a plain Dialog with an optional icon, title and message and one or two buttons.
 */
class DialogContentBuilder {

    static void setupTwoButtonDialog(Dialog dialog, String title, String message,
                                     String button1, View.OnClickListener listener1,
                                     String button2, View.OnClickListener listener2) {
        setup(dialog, null, title, message, button1, listener1, button2, listener2);
    }

    static void setupSingleButtonDialog(Dialog dialog, String title, String button, View.OnClickListener listener) {
        setup(dialog, null, title, null, button, listener, null, null);
    }

    static void setupMessageDialog(Dialog dialog, String message, String button, View.OnClickListener listener) {
        setup(dialog, null, null, message, button, listener, null, null);
    }

    static void setupMessageDialog(Dialog dialog, String message, String title, String button, View.OnClickListener listener) {
        setup(dialog, null, title, message, button, listener, null, null);
    }

    static void setupTitledMessageDialog(Dialog dialog, String title, String message, String button, View.OnClickListener listener) {
        setup(dialog, null, title, message, button, listener, null, null);
    }

    /** The icon is tinted with colorResId unless it is 0. */
    static void setupIconDialog(Dialog dialog, int iconResId, int colorResId, String title, String message,
                                String button1, View.OnClickListener listener1,
                                String button2, View.OnClickListener listener2) {
        Context context = dialog.getContext();
        Drawable icon = ContextCompat.getDrawable(context, iconResId);
        if (icon != null && colorResId != 0) {
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        }
        setup(dialog, icon, title, message, button1, listener1, button2, listener2);
    }

    static void setupDrawableDialog(Dialog dialog, Drawable icon, String message,
                                    String button1, View.OnClickListener listener1,
                                    String button2, View.OnClickListener listener2) {
        setup(dialog, icon, null, message, button1, listener1, button2, listener2);
    }

    private static void setup(Dialog dialog, Drawable icon, String title, String message,
                              String button1, View.OnClickListener listener1,
                              String button2, View.OnClickListener listener2) {
        Context context = dialog.getContext();
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding / 2);
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            content.addView(iconView, params);
        }
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            content.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(0, padding / 2, 0, 0);
            content.addView(messageView);
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        addButton(buttons, button1, listener1);
        addButton(buttons, button2, listener2);
        content.addView(buttons);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
    }

    private static void addButton(LinearLayout buttons, String text, View.OnClickListener listener) {
        if (text == null) {
            return;
        }
        Button button = new Button(buttons.getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }
}
