/*
 * Extension functions that show a plain platform toast or a styled toast built with ToastBuilder
 * and shown through the SuperToastManager singleton. showAtOffset and showSuccessOrAttention both
 * forward to showTypedToast, which sets style, icon, duration, action, dismiss listener and close
 * icon on a builder. It then passes that builder to showOnUiThread along with a container found by
 * walking up from the given view. On the UI thread the toast is shown, and its container is pinned
 * to the bottom of the enclosing layout and given side margins, either at once or later in
 * AttachListener when the view attaches. Nothing is shown unless the manager has an
 * attachedActivity.
 */
package app.extensions

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.res.ValueIds
import app.resources2.DrawableIds
import app.resources2.ViewIds
import ui.toast.SuperToastManager
import ui.toast.ToastBuilder

fun Context.showResource(@StringRes resId: Int) {
    // The string is formatted with 0 as its single format argument before being shown as a toast
    // of the default length.
    showPlainToast(getString(resId, 0))
}

fun Context.showPlainToast(text: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, length).show()
}

// Anchors the toast to the bottom of its container once the toast view gets attached.
internal class AttachListener(
    private val attachTarget: View,
    private val group: ViewGroup?,
    @ColorInt private val textColor: Int?,
    private val builder: ToastBuilder
) : View.OnAttachStateChangeListener {
    /**
     * The listener removes itself first, so the layout change runs on the first attach only.
     */
    override fun onViewAttachedToWindow(v: View) {
        attachTarget.removeOnAttachStateChangeListener(this)
        if (group != null) {
            // The toast view's parent is the toast container and its grandparent the host layout;
            // if either is missing, the method returns and the label colour below is skipped too.
            val grandParent = v.parent?.parent as? View ?: return
            val toastContainer = v.parent as? View ?: return
            when (grandParent) {
                is FrameLayout -> {
                    // The cast relies on the container's layout params matching the grandparent's
                    // layout type, which the when branch guarantees.
                    val lp = toastContainer.layoutParams as FrameLayout.LayoutParams
                    lp.gravity = Gravity.BOTTOM
                    toastContainer.layoutParams = lp
                }

                is ConstraintLayout -> {
                    val lp = toastContainer.layoutParams as ConstraintLayout.LayoutParams
                    // A ConstraintLayout without an id is referenced through PARENT_ID instead.
                    lp.bottomToBottom = if (grandParent.id != View.NO_ID) grandParent.id else ConstraintLayout.LayoutParams.PARENT_ID
                    toastContainer.layoutParams = lp
                }

                is RelativeLayout -> {
                    val lp = toastContainer.layoutParams as RelativeLayout.LayoutParams
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    toastContainer.layoutParams = lp
                }
            }

            // After the bottom rule, each case gets the same left and right margins of dpToPx(12).
            val lmp = toastContainer.layoutParams as ViewGroup.MarginLayoutParams
            lmp.leftMargin = dpToPx(12)
            lmp.rightMargin = dpToPx(12)
            toastContainer.layoutParams = lmp
        }
        // The action label colour is applied even when there is no group to adjust.
        textColor?.let {
            (builder.view.findViewById<View>(ViewIds.actionLabel) as? TextView)?.setTextColor(it)
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}

/**
 * Yields the gap from the anchor's top to the content view's bottom plus marginBottomPx, converted
 * by pxToDp. For example, content height 2000, anchor y 1500 and margin 40 give 540 before
 * conversion. With no anchor, top equals the height, so only the margin remains; with no
 * marginBottom the result is 0.
 */
private fun computeYOffset(marginBottom: MarginBottom?, activity: Activity): Int {
    return marginBottom?.let { m ->
        val parent = activity.window.decorView.findViewById<View>(android.R.id.content)
        val top = m.anchorView?.y?.toInt() ?: parent.height
        val offset = parent.height - top + m.marginBottomPx
        pxToDp(offset, activity).toInt()
    } ?: 0
}

/**
 * The search starts at the view itself, but only if it is a ViewGroup; otherwise current is null
 * and the loop returns null at once. It also returns null when it passes the root without finding
 * a FrameLayout, ConstraintLayout or RelativeLayout.
 */
private fun findLayoutAncestor(view: View): ViewGroup? {
    var current: ViewGroup? = view as? ViewGroup
    while (!isSupportedLayout(current)) {
        val parent = current?.parent ?: return null
        current = parent as? ViewGroup
    }
    return current
}

private fun isSupportedLayout(v: View?): Boolean =
    v is FrameLayout || v is ConstraintLayout || v is RelativeLayout

private fun tintedDrawable(
    context: Context,
    @DrawableRes drawableRes: Int,
    @ColorRes colorRes: Int
): Drawable? {
    // mutate() gives this drawable its own state, so the colour filter does not tint other users
    // of the same resource.
    val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return null
    val color = ContextCompat.getColor(context, colorRes)
    // SRC_ATOP colours only the drawable's non-transparent pixels, keeping its shape.
    drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    return drawable
}

private fun showOnUiThread(
    activity: Activity?,
    builder: ToastBuilder,
    group: ViewGroup?,
    textColor: Int?
) {
    val act = activity ?: return
    // A finishing or destroyed activity gets no toast, avoiding work on a window that is going
    // away.
    if (act.isFinishing || act.isDestroyed) return
    act.runOnUiThread {
        if (group != null) {
            // The manager is attached to the chosen container before show() so the toast is placed
            // inside it.
            SuperToastManager.getInstance().attachToContainer(SuperToastManager.getInstance().attachedActivity, false, group)
        }

        builder.show()

        // If the view is already attached, the layout fix is applied now; otherwise AttachListener
        // repeats the same steps once attachment happens.
        builder.view.let { v ->
            if (ViewCompat.isAttachedToWindow(v)) {
                if (group != null) {
                    // return@runOnUiThread leaves only this lambda, skipping the label colour as
                    // well.
                    val grandParent = v.parent?.parent as? View ?: return@runOnUiThread
                    val toastContainer = v.parent as? View ?: return@runOnUiThread

                    when (grandParent) {
                        is FrameLayout -> {
                            val lp = toastContainer.layoutParams as FrameLayout.LayoutParams
                            lp.gravity = Gravity.BOTTOM
                            toastContainer.layoutParams = lp
                        }

                        is ConstraintLayout -> {
                            val lp = toastContainer.layoutParams as ConstraintLayout.LayoutParams
                            lp.bottomToBottom =
                                if (grandParent.id != View.NO_ID) grandParent.id else ConstraintLayout.LayoutParams.PARENT_ID
                            toastContainer.layoutParams = lp
                        }

                        is RelativeLayout -> {
                            val lp = toastContainer.layoutParams as RelativeLayout.LayoutParams
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            toastContainer.layoutParams = lp
                        }
                    }

                    val lmp = toastContainer.layoutParams as ViewGroup.MarginLayoutParams
                    lmp.leftMargin = dpToPx(12)
                    lmp.rightMargin = dpToPx(12)
                    toastContainer.layoutParams = lmp
                }

                textColor?.let {
                    (builder.view.findViewById<View>(ViewIds.actionLabel) as? TextView)?.setTextColor(it)
                }
            } else {
                v.addOnAttachStateChangeListener(
                    AttachListener(v, group, textColor, builder)
                )
            }

        }
    }

}

fun Activity.showTypedToast(
    text: String,
    toastType: MessageType = MessageType.Success,
    @DrawableRes iconRes: Int = 0,
    marginBottom: MarginBottom? = null,
    view: View? = null,
    persistent: Boolean = false,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {

    if (isFinishing || isDestroyed) return
    val builder = ToastBuilder(this)
        .setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        .setHideOnTap(false)

    builder.setMessage(text)

    // Each message type maps to its own style value for setStyle.
    val toastStyle = when (toastType) {
        MessageType.Success -> 2
        MessageType.Attention -> 1
        MessageType.Info -> 5
    }

    builder.setStyle(toastStyle)

    val iconDrawable = when (toastType) {
        MessageType.Success -> {
            // An iconRes of 0 means no custom icon, so the type's default icon is used; Success
            // and Attention share the same tint.
            val drawable = if (iconRes == 0) DrawableIds.icSuccess else iconRes
            tintedDrawable(this, drawable, ValueIds.toastIconTint)
        }

        MessageType.Attention -> {
            val drawable = if (iconRes == 0) DrawableIds.icAttention else iconRes
            tintedDrawable(this, drawable, ValueIds.toastIconTint)
        }

        // Info has no default icon: without iconRes no icon is set, and the tint follows
        // darkTheme.
        MessageType.Info -> {
            if (iconRes != 0) {
                val colorRes = if (darkTheme) ValueIds.infoIconTintDark else ValueIds.infoIconTintLight
                tintedDrawable(this, iconRes, colorRes)
            } else {
                null
            }
        }
    }

    iconDrawable?.let {
        builder.setIcon(it)
    }
    builder.setDarkTheme(darkTheme)

    action?.let {
        builder.setActionText(it.actionText)
        builder.setActionClickListener { v ->
            invokeAction(it, v)
        }
    }

    // A persistent toast stays for an hour unless dismissed.
    builder.setIconTint(computeYOffset(marginBottom, this))
        .setDuration(
            if (persistent) {
                3600000
            } else {
                // Toasts with an action stay 5 seconds so there is time to tap it; others stay 3
                // seconds.
                if (action != null) 5000 else 3000
            }
        )

    // The listener is stored on the singleton, so a later toast with a listener replaces this one.
    dismissListener?.let { l ->
        SuperToastManager.getInstance().setListener {
            dismissAndNotify(l)
        }
    }


    // Persistent toasts get a close icon through setAction, tinted for the theme, with null as the
    // second argument.
    if (persistent) {
        val defaultCrossColor = if (darkTheme) {
            ValueIds.closeIconTintDark
        } else {
            ValueIds.closeIconTintLight
        }
        builder.setAction(
            tintedDrawable(
                this,
                DrawableIds.icClose,
                defaultCrossColor
            ),
            null
        )
    }

    // The manager's attachedActivity, not this receiver, is what gets shown on; the action label
    // colour is computed only when an action exists.
    SuperToastManager.getInstance().attachedActivity?.let {
        showOnUiThread(it, builder, view?.let { v -> findLayoutAncestor(v) }, action?.let {
            if (darkTheme) {
                ContextCompat.getColor(this, ValueIds.actionTextColorDark)
            } else {
                ContextCompat.getColor(this, ValueIds.actionTextColorLight)
            }
        })
    }

}

fun Activity.showAtOffset(
    text: String,
    success: Boolean,
    @DrawableRes iconRes: Int = 0,
    yOffset: Int = 0,
    view: View? = null,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {
    // The view and yOffset go into MarginBottom for offset calculation, and no container view is
    // passed, so no layout ancestor is adjusted.
    showSuccessOrAttention(
        text = text,
        success = success,
        iconRes = iconRes,
        marginBottom = MarginBottom(view, yOffset),
        view = null,
        persistent = false,
        darkTheme = darkTheme,
        action = action,
        dismissListener = dismissListener
    )
}

fun Activity.showSuccessOrAttention(
    text: String,
    success: Boolean,
    @DrawableRes iconRes: Int = 0,
    marginBottom: MarginBottom? = null,
    view: View? = null,
    persistent: Boolean = false,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {
    showTypedToast(
        text = text,
        toastType = if (success) MessageType.Success else MessageType.Attention,
        iconRes = iconRes,
        marginBottom = marginBottom,
        view = view,
        persistent = persistent,
        darkTheme = darkTheme,
        action = action,
        dismissListener = dismissListener
    )
}

private fun invokeAction(action: ToastAction, view: View) {
    // Only the action's callback runs.
    action.onActionClicked.invoke()
}

private fun dismissAndNotify(dismissListener: DismissListener) {
    // The manager's listener is cleared before notifying, so one dismissal reaches the caller's
    // listener only once.
    SuperToastManager.getInstance().clearListener()
    dismissListener.onDismiss()
}
