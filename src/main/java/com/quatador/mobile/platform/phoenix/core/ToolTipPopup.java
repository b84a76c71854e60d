/*
 * Shows a one-time tooltip bubble just below an anchor view, keyed by a string the caller chooses.
 * show and showAt first read the key's shown count from shared preferences and do nothing once it
 * reaches 1. Otherwise they record the key and post the positioning work to the anchor. When the
 * popup is dismissed, by the close button, an outside touch or dismiss(), onDismiss raises the
 * stored key's count to 1, so that tip is not shown again.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubblePopupHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;

public class ToolTipPopup implements View.OnClickListener, PopupWindow.OnDismissListener {

    private final ImageButton closeButton;
    private final BubbleLayout bubbleLayout;
    private final TextView messageView;
    final PopupWindow popupWindow;
    /**
     * This is the key of the latest showAt that passed the count check. onDismiss marks only this
     * key as shown, so a second showAt before dismissal changes which key gets recorded.
     */
    private String tipKey;

    ToolTipPopup(Context context) {
        View popUpContent = LayoutInflater.from(context)
                .inflate(Layouts.toolTipBubble, null);
        bubbleLayout = (BubbleLayout) popUpContent;

        final TypedValue typedValue = new TypedValue();
        // The bubble color is resolved from a theme attribute against the context's current theme.
        context.getTheme().resolveAttribute(Attrs.toolTipBubbleColor, typedValue, true);
        bubbleLayout.setBubbleColor(typedValue.data);

        messageView = bubbleLayout.findViewById(ViewIds.toolTipMessage);
        closeButton = bubbleLayout.findViewById(ViewIds.toolTipClose);
        closeButton.setOnClickListener(this);
        popupWindow = BubblePopupHelper.create(context, bubbleLayout);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * True only when the view is attached to a window and that window is visible. showAt uses it
     * to skip detached or hidden anchors.
     */
    public boolean isViewVisible(View v) {
        return v.getWindowToken() != null && v.getWindowVisibility() == View.VISIBLE;
    }

    private int getShownCount(Context context, String key) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("phoenix_preferences", 0);
        return sharedPreferences.getInt("YAHOO_ACCOUNT_SHARED_PREF_ToolTipWindow"
                + key, 0);
    }

    private void incrementShownCount(Context context, String key) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("phoenix_preferences", 0);
        int count = sharedPreferences.getInt("YAHOO_ACCOUNT_SHARED_PREF_ToolTipWindow"
                + key, 0);
        // The count is capped at 1: any value of 1 or more is left unchanged, which matches the
        // less-than-1 check in showAt.
        if (count < 1) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("YAHOO_ACCOUNT_SHARED_PREF_ToolTipWindow" + key, count + 1);
            editor.apply();
        }
    }

    public void show(View anchor, final String key, final Spanned text) {
        showAt(anchor, key, text, 0);
    }

    public void showAt(final View anchor, final String key, final Spanned text,
                       final int offset) {
        Context context = anchor.getContext();
        // Keys whose tip was already shown and dismissed stop here, before anything is posted.
        if (getShownCount(context, key) < 1) {
            tipKey = key;
            // Runs after the anchor's pending layout pass, so the screen location, width and
            // height read below are the laid-out values.
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    int[] coord = new int[2];
                    anchor.getLocationOnScreen(coord);
                    bubbleLayout.setArrowDirection(ArrowDirection.TOP);

                    DisplayMetrics metrics = anchor.getContext().getResources().getDisplayMetrics();
                    // The bubble width is the content width plus the arrow width plus a margin on
                    // each side.
                    int bubbleWidth =
                            anchor.getContext().getResources().getDimensionPixelSize(Dimens.toolTipWidth)
                                    + anchor.getContext().getResources().getDimensionPixelSize(Dimens.toolTipArrowWidth)
                                    + anchor.getContext().getResources().getDimensionPixelSize(Dimens.toolTipMargin)*2;
                    // Place the arrow at the given offset (in dp), or under the middle of the anchor
                    int triangleOffset;
                    // Example with bubbleWidth 300 px. An offset of 20 dp at density 2 gives 300 -
                    // 40 = 260. With no offset, an anchor 100 px wide with 20 px left padding
                    // gives 300 - (80 / 2) = 260.
                    if (offset > 0) {
                        triangleOffset = bubbleWidth - ((int) (offset * metrics.density));
                    } else {
                        triangleOffset = bubbleWidth - ((anchor.getWidth() - anchor
                                .getPaddingLeft()) / 2);
                    }
                    bubbleLayout.setArrowPosition(triangleOffset);

                    // fill in dynamic text
                    messageView.setText(text);

                    // position
                    int bubbleOffset = anchor.getContext().getResources()
                            .getDimensionPixelSize(Dimens.toolTipOffset);
                    // The bubble is centered across the display and then shifted left by the
                    // offset dimension. Its top sits three quarters of the way down the anchor: an
                    // anchor 48 px tall whose top is at 200 px gives y = 36 + 200 = 236.
                    if (isViewVisible(anchor)) {
                        popupWindow.showAtLocation(anchor, Gravity.TOP,
                                ((metrics.widthPixels - bubbleWidth) / 2) - bubbleOffset,
                                ((int) ((anchor.getHeight() * 3) / 4)) + coord[1]);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // A tip counts as shown only when it is dismissed, so a tip that was never dismissed is
        // offered again by a later showAt.
        incrementShownCount(popupWindow.getContentView().getContext(), tipKey);
    }
}
