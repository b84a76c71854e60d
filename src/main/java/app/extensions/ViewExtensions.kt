/*
 * View helpers for one-time layout callbacks, alpha fade animations and a larger tap target. Both
 * fades use the view's own animator: each cancels any running animation before setting its start
 * state. Each leaves the view in a fixed visibility when it ends.
 */
package app.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import app.resources3.DimensionUtils

/**
 * Wraps the callback in OneShotLayoutListener and registers it on this view's tree observer.
 */
fun View.doOnGlobalLayout(onGlobalLayout: () -> Unit) =
  viewTreeObserver.addOnGlobalLayoutListener(
    OneShotLayoutListener(this, onGlobalLayout)
  )

private const val DEFAULT_ANIMATION_DURATION = 800L

/**
 * Starts from alpha 0 and animates to 1 over 800 ms by default, leaving the view visible.
 */
fun View.fadeIn(animDuration: Long = DEFAULT_ANIMATION_DURATION) {
  animate().takeIf { it != null }?.cancel()
  alpha = 0.0f
  visibility = View.VISIBLE
  animate()
    .alpha(1.0f)
    .setDuration(animDuration)
    .setListener(null)
    .setListener(
      object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          visibility = View.VISIBLE
        }
      }
    )
}

/**
 * A GONE view stays as it is with no animation; otherwise it is made opaque and visible, fades to
 * 0 and becomes GONE when the animation ends.
 */
fun View.fadeOut(animDuration: Long = DEFAULT_ANIMATION_DURATION) {
  animate().takeIf { it != null }?.cancel()

  // Quit early if already gone
  if (visibility == View.GONE) {
    return
  }

  alpha = 1.0f
  visibility = View.VISIBLE
  animate()
    .alpha(0.0f)
    .setDuration(animDuration)
    .setListener(
      object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          visibility = View.GONE
        }
      }
    )
}

/**
 * Posts to the parent so the hit rect is read after layout. The parent's touch delegate then
 * covers the view plus 24 dp on every side and replaces any delegate the parent had. Nothing
 * happens when the parent is not a View.
 */
fun View.increaseTouchArea() {
  (this.parent as? View)?.apply {
    post { expandTouchArea(this@increaseTouchArea, this@apply) }
  }
}

private fun expandTouchArea(view: View, parentRef: View) {
  val padding = DimensionUtils.convertDpToPx(24)
  val bounds = Rect()
  view.getHitRect(bounds)

  bounds.top -= padding
  bounds.bottom += padding
  bounds.left -= padding
  bounds.right += padding

  parentRef.touchDelegate = TouchDelegate(bounds, view)
}
