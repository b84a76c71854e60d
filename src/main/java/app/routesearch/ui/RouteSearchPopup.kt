package app.routesearch.ui

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import app.crash.CrashReporter
import java.lang.ref.WeakReference

/**
 * Invisible, zero-width popup attached to the activity that watches the window's visible
 * display frame and reports through [VisibilityListener] whether the soft keyboard is hidden.
 * Soft input mode is `SOFT_INPUT_ADJUST_RESIZE`, so the popup resizes when the keyboard shows.
 */
internal class RouteSearchPopup(
    activity: AppCompatActivity,
    parentView: View,
    private val listener: VisibilityListener
) : PopupWindow(activity) {

    private var activityRef: WeakReference<Activity>? = null

    init {
        activityRef = WeakReference(activity)
        val layout = FrameLayout(activity)
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        contentView = layout
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width so the popup neither shows nor takes touches; full height lets it resize with
        // the window.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                //r will be populated with the coordinates of the window area that is still visible.
                val r = Rect()
                layout.getWindowVisibleDisplayFrame(r)
                val resources = contentView.context.resources
                // Stays 0 when the system status bar height cannot be resolved, since the lookup
                // failure is caught.
                val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
                var statusBarHeight = 0
                try {
                    statusBarHeight = contentView.context.resources
                        .getDimensionPixelSize(identifier)
                } catch (ignored: Exception) {
                }
                // Keyboard counts as hidden when the visible bottom equals this. Example: parent
                // 1800 px, status bar 60 px, hidden at r.bottom 1860; with r.bottom 1100 the
                // reported height is 1040.
                val heightWithoutStatusBar = parentView.height + statusBarHeight
                val bot = r.bottom
                listener.onKeyboardStateChanged(
                    heightWithoutStatusBar - r.bottom == 0,
                    bot - statusBarHeight
                )
            }
        })
        // Deferred until the parent has been laid out, since showing needs its window.
        parentView.post { showIfActive(this, parentView) }
    }

    private fun showIfActive(popupWindow: RouteSearchPopup, parentView: View) {
        // The weak reference keeps the popup from holding the activity alive; a finishing activity
        // is skipped.
        val activity = popupWindow.activityRef?.get()
        if (activity != null && !activity.isFinishing) {
            try {
                //show the popup so its layout listener can respond to layout changes
                popupWindow.showAtLocation(parentView, 0, 0, 0)
            } catch (ex: Exception) {
                // A failed show is reported instead of crashing the screen.
                CrashReporter.report(ex)
            }
        }
    }

    internal interface VisibilityListener {
        fun onKeyboardStateChanged(isHidden: Boolean, keyboardVisibleHeight: Int)
    }
}
