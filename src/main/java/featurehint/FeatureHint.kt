/*
 * A tooltip-style view, made by Builder, that show() adds to a window's decor view above or below
 * a weakly held anchor, with an arrow pointing at the anchor's center. show() posts to a handler,
 * checks that the anchor is visible and text is set, then updateLayoutPosition picks a Placement,
 * toggles the arrows, measures, sets the arrow and outer margins, and the view is added and
 * animated in. Optional extras are a countdown that dismisses, a full-screen overlay that
 * dismisses on touch, and tree listeners that reposition as the anchor moves or dismiss when it
 * hides. Both dismiss and detaching call releaseResources, which clears the anchor reference,
 * cancels the countdown and removes the overlay.
 */
package featurehint

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.VisibleForTesting
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.yahoo.mobile.client.android.libs.mango.MangoArrowView
import display.BarUtils
import app.display.DisplayUtils
import java.lang.ref.WeakReference

/**
 * Feature hint that points at an anchor view with an arrow, such as a tooltip.
 */
@SuppressLint("ViewConstructor")
class FeatureHint private constructor(
    context: Context,
    private val window: Window,
    private val anchorRef: WeakReference<View>
) : RelativeLayout(context), View.OnClickListener {

    /**
     * Screen metrics are read once in init and not refreshed later, so a rotation after
     * construction is not reflected in the placement math.
     */
    private var statusBarHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var arrowWidth = 0
    private var minEdgeMargin = 0
    private var arrowOffset = 0

    private var horizontalPadding = 0

    private var dismissRunnable: Runnable? = null

    private val visibleRect = Rect()
    private var anchorCenter = PointF()

    /**
     * Starts as UNIDENTIFIED so the first updateLayoutPosition computes a placement even when
     * enableDynamicHintPosition is false; after that, a false flag keeps the first placement.
     */
    private var placement = Placement.UNIDENTIFIED

    private var forceDismissWhenTouch = false

    private var forceDismissView: View? = null

    /**
     * Last anchor position seen on screen; checkAnchorMoved compares against it and overwrites it
     * on every call.
     */
    private var anchorScreenX = 0
    private var anchorScreenY = 0

    /**
     * Time in milliseconds before the hint dismisses itself; zero or less means no countdown is
     * scheduled.
     */
    @VisibleForTesting
    var countDown = 0L

    @VisibleForTesting
    var enableDynamicHintPosition = true

    @VisibleForTesting
    var shouldMoveWithAnchor = false
    private var verticalAnchor: VerticalAnchor? = null
    private var allowPartialVisibility = false

    @VisibleForTesting
    var featureHintListener: Listener?
        get() = null
        set(value) {}

    @VisibleForTesting
    val arrowBottomAv: MangoArrowView

    @VisibleForTesting
    val arrowTopAv: MangoArrowView

    @VisibleForTesting
    val bodyView: CardView

    @VisibleForTesting
    val iconIv: ImageView

    @VisibleForTesting
    val textTv: TextView

    init {
        // Arrow width and horizontal padding are both read from the same spacing dimension, so
        // they are equal in pixels.
        inflate(context, R.layout.c_feature_hint, this)

        bodyView = findViewById(R.id.body)
        arrowTopAv = findViewById(R.id.arrowTop)
        arrowBottomAv = findViewById(R.id.arrowBottom)
        iconIv = findViewById(R.id.icon)
        textTv = findViewById(R.id.text)
        bodyView.setOnClickListener(this)

        val displaySize = DisplayUtils.getDisplaySize(context)
        screenWidth = displaySize.x
        screenHeight = displaySize.y
        statusBarHeight = BarUtils.getStatusBarHeight(context)
        arrowWidth = resources.getDimensionPixelSize(uikit.R.dimen.spacing)
        minEdgeMargin = context.resources.getDimensionPixelSize(R.dimen.min_edge_margin)
        arrowOffset = context.resources.getDimensionPixelSize(R.dimen.arrow_offset)
        horizontalPadding = context.resources.getDimensionPixelSize(uikit.R.dimen.spacing)
    }

    private fun updateLayoutPosition() {
        // Anchor center is recomputed on each call so refreshLayout picks up anchor movement.
        anchorCenter = getAnchorCenterPointF()

        if (enableDynamicHintPosition || placement == Placement.UNIDENTIFIED) {
            placement = computePlacement(anchorCenter)
        }
        applyArrowVisibility(placement)

        // Measures only before the first layout pass; bodyView is measured first because
        // computeArrowLeft reads bodyView.measuredWidth, and the AT_MOST width keeps the card
        // within the screen minus padding on both sides.
        if (measuredWidth == 0 || measuredHeight == 0) {
            bodyView.measure(
                MeasureSpec.makeMeasureSpec(screenWidth - horizontalPadding * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            measure(
                MeasureSpec.makeMeasureSpec(screenWidth - horizontalPadding * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }
        // Must run after applyArrowVisibility, since it picks the arrow to adjust by its
        // visibility.
        updateArrowMargins(anchorCenter)

        val left = computeArrowLeft(anchorCenter)
        val right = horizontalPadding
        // TOP puts the hint below the anchor; the others put it above. Example: anchor top 800 px,
        // hint height 200 px, arrowOffset 8 px gives top 800 - 200 - 8 = 592.
        val top = when (placement.getVerticalAlignment()) {
            VerticalAlignment.TOP -> getAnchorBottomY() + arrowOffset
            VerticalAlignment.CENTER, VerticalAlignment.BOTTOM ->
                getAnchorTopY() - measuredHeight - arrowOffset
            VerticalAlignment.UNIDENTIFIED -> 0
        }

        // FrameLayout params are built here because show() passes this view's layoutParams
        // straight to addView on the decor view.
        val p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        p.setMargins(left, top, right, 0)
        layoutParams = p
    }

    private fun applyArrowVisibility(placement: Placement) {
        when (placement.getVerticalAlignment()) {
            // TOP means the body sits under the anchor, so the arrow on top of the body points up
            // at it.
            VerticalAlignment.TOP -> {
                arrowTopAv.visibility = View.VISIBLE
                arrowBottomAv.visibility = View.GONE
            }
            VerticalAlignment.CENTER, VerticalAlignment.BOTTOM -> {
                arrowTopAv.visibility = View.GONE
                arrowBottomAv.visibility = View.VISIBLE
            }
            // UNIDENTIFIED leaves both arrows as they were.
            VerticalAlignment.UNIDENTIFIED -> {
            }
        }
    }

    private fun releaseResources() {
        // After this, the anchor getters return 0 or (0, 0), so the hint cannot be laid out
        // against the anchor again.
        anchorRef.clear()
        val runnable = dismissRunnable
        if (runnable != null) {
            // Removing the one runnable object also cancels any tick it has reposted itself.
            handler.removeCallbacks(runnable)
            dismissRunnable = null
        }
        val overlay = forceDismissView
        if (overlay != null) {
            // Clearing the field first makes a second call skip the overlay removal.
            forceDismissView = null
            val overlayParent = overlay.parent as? ViewGroup
            // Removal is deferred to a later message, so when dismiss runs from the overlay's own
            // touch listener the overlay is not removed while its event is still being dispatched.
            overlayParent?.post { overlayParent.removeView(overlay) }
        }
    }

    private fun computePlacement(anchorCenter: PointF): Placement {
        // Decide the horizontal alignment by the anchor's horizontal location on the screen.
        val horizontalAlignmentVal = (DisplayUtils.getDisplaySize(context).x / 2f - anchorCenter.x).toInt()
        // Half of the height below the status and top bars minus the anchor's offset below the top
        // bar; positive means the anchor is in the upper half, so the hint goes below it. Example:
        // height 2000, status bar 60, top bar 140 gives 900; anchor y 400 gives 900 - 260 = 640,
        // so LEFT_TOP when the anchor is on the left.
        val leftPadding = ((((DisplayUtils.getDisplaySize(context).y - statusBarHeight - BarUtils.getTopBarHeight(context))
                / 2f) - (anchorCenter.y - BarUtils.getTopBarHeight(context)))).toInt()

        return if (horizontalAlignmentVal > 10) {
            when {
                // An explicit verticalAnchor takes precedence over the half-screen test.
                this.verticalAnchor === VerticalAnchor.ABOVE_ANCHOR -> Placement.LEFT_BOTTOM
                this.verticalAnchor === VerticalAnchor.BELOW_ANCHOR -> Placement.LEFT_TOP
                leftPadding > 0 -> Placement.LEFT_TOP
                else -> Placement.LEFT_BOTTOM
            }
        } else if (horizontalAlignmentVal < -10) {
            when {
                this.verticalAnchor === VerticalAnchor.ABOVE_ANCHOR -> Placement.LEFT_BOTTOM
                this.verticalAnchor === VerticalAnchor.BELOW_ANCHOR -> Placement.LEFT_TOP
                leftPadding > 0 -> Placement.RIGHT_TOP
                else -> Placement.RIGHT_BOTTOM
            }
        } else {
            when {
                this.verticalAnchor === VerticalAnchor.ABOVE_ANCHOR -> Placement.CENTER_BOTTOM
                this.verticalAnchor === VerticalAnchor.BELOW_ANCHOR -> Placement.CENTER_TOP
                leftPadding > 0 -> Placement.CENTER_TOP
                // An anchor exactly at the vertical middle gives CENTER, which is laid out above
                // the anchor like the BOTTOM placements.
                leftPadding < 0 -> Placement.CENTER_BOTTOM
                else -> Placement.CENTER
            }
        }
    }

    private fun computeLeftMargin(anchorCenter: PointF): Int {
        // Offset of the arrow inside the body so its middle lines up with the anchor center.
        // Example: anchor x 200, body left 32, arrow width 32 gives 200 - 32 - 16 = 152; results
        // at or under minEdgeMargin become minEdgeMargin.
        val leftMargin = (anchorCenter.x - computeArrowLeft(anchorCenter) - arrowWidth / 2).toInt()
        return if (leftMargin <= minEdgeMargin) minEdgeMargin else leftMargin
    }

    private fun computeRightMargin(anchorCenter: PointF): Int {
        // Space from the arrow's right edge to the right padding line, floored at minEdgeMargin
        // like the left margin.
        val rightMargin = (screenWidth - anchorCenter.x - horizontalPadding - arrowWidth / 2).toInt()
        return if (rightMargin <= minEdgeMargin) minEdgeMargin else rightMargin
    }

    /**
     * Returns the body's left edge, centered on the anchor but kept inside the horizontal padding.
     * Example: screen 1080, padding 32, body 600 wide: anchor x 200 gives 32; anchor x 1000 gives
     * 1080 - 600 - 32 = 448; anchor x 540 gives 240.
     */
    private fun computeArrowLeft(anchorCenter: PointF): Int {
        var left: Int
        if (anchorCenter.x - bodyView.measuredWidth / 2 < horizontalPadding) {
            left = horizontalPadding
        } else if (anchorCenter.x + bodyView.measuredWidth / 2 > screenWidth - horizontalPadding) {
            left = screenWidth - bodyView.measuredWidth - horizontalPadding
        } else {
            left = (anchorCenter.x - bodyView.measuredWidth / 2).toInt()
        }
        // Catches a body wider than the screen minus padding, where the right-edge branch would
        // give a left edge under the padding.
        return if (left < horizontalPadding) horizontalPadding else left
    }

    private fun checkAnchorMoved(refAnchor: View?): Boolean {
        if (refAnchor == null) return false
        val locationOnScreen = IntArray(2)
        refAnchor.getLocationOnScreen(locationOnScreen)
        val x = locationOnScreen[0]
        val y = locationOnScreen[1]

        // The stored position is updated even when the result is false, so the next call compares
        // against this frame.
        val locationChanged = x != anchorScreenX || y != anchorScreenY
        anchorScreenX = x
        anchorScreenY = y

        // Reports a move only while the anchor still has a visible area on screen.
        return refAnchor.getGlobalVisibleRect(visibleRect) && locationChanged
    }

    private fun isAnchorVisible(anchor: View?): Boolean {
        if (anchor == null) {
            return false
        }
        if (!anchor.isAttachedToWindow || anchor.visibility != View.VISIBLE) {
            return false
        }
        if (!anchor.getGlobalVisibleRect(visibleRect)) {
            return false
        }
        // Unless partial visibility is allowed, the visible rect must be at least the anchor's
        // measured size, meaning the anchor is not clipped.
        return allowPartialVisibility ||
            (visibleRect.width() >= anchor.measuredWidth && visibleRect.height() >= anchor.measuredHeight)
    }

    private fun hasText(): Boolean {
        return textTv.text.isNotEmpty()
    }

    private fun startTrackingAnchor() {
        val anchor = anchorRef.get()
        if (anchor != null) {
            // Posted so the baseline position is read after the hint has been added and laid out.
            post {
                val anchorLocationOnScreen = IntArray(2)
                anchor.getLocationOnScreen(anchorLocationOnScreen)

                anchorScreenX = anchorLocationOnScreen[0]
                anchorScreenY = anchorLocationOnScreen[1]

                val onDrawListener = ViewTreeObserver.OnDrawListener {
                    // Checked on each draw pass; only an actual anchor move triggers a relayout.
                    if (isAttachedToWindow && isShown && checkAnchorMoved(anchor)) {
                        refreshLayout()
                    }
                }

                val observer = viewTreeObserver
                observer.addOnDrawListener(onDrawListener)
                observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Stops tracking once the hint is detached or hidden, so listeners do not
                        // outlive it on the shared tree observer.
                        if (!isAttachedToWindow || !isShown) {
                            observer.removeOnGlobalLayoutListener(this)
                            observer.removeOnDrawListener(onDrawListener)
                        }

                        // An anchor that is scrolled off, hidden or detached takes the hint away
                        // with it.
                        if (!isAnchorVisible(anchor)) {
                            observer.removeOnGlobalLayoutListener(this)
                            observer.removeOnDrawListener(onDrawListener)
                            dismiss()
                        }
                    }
                })
            }
        } else {
            // The anchor was already collected, so there is nothing to follow.
            dismiss()
        }
    }

    fun isShowing(): Boolean {
        return parent != null && isAttachedToWindow && visibility == View.VISIBLE
    }

    fun dismiss() {
        // A hint that was never added or is already detached is left alone, so repeated calls do
        // nothing.
        if (isAttachedToWindow && parent is ViewGroup) {
            val parent = parent as ViewGroup
            // The view is removed at the end of the 200 ms fade, but resources are released right
            // away so the countdown and overlay stop at once.
            animateOut(parent)

            Log.d(
                "FeatureHint",
                "Try to call onFeatureHintRemoved(), but forget to set FeatureHintClickListener or the reference is null."
            )

            releaseResources()
        }
    }

    /**
     * Specifies the raw size of `textTv`.
     * @param typedUnit Unit of `textTv`.
     */
    private fun setTextSizeIfPositive(typedUnit: Int, size: Float) {
        if (size > 0) {
            textTv.setTextSize(typedUnit, size)
        }
    }

    /**
     * @param callback Invoked with true if the hint is shown and false if not.
     */
    fun show(callback: ((Boolean) -> Unit)? = null) {
        // A hint that is already on screen reports success without being added a second time.
        if (isShowing()) {
            callback?.invoke(true)
            return
        }

        // Prefers the anchor's handler and falls back to this view's; if neither exists, nothing
        // is posted and the callback is never invoked.
        val handler = anchorRef.get()?.handler ?: handler

        handler?.post {
            val refAnchor = anchorRef.get()
            // Fails when the anchor is not fully visible (unless partial visibility is allowed),
            // when no text was set, or when the decor view cannot hold children.
            if (!isAnchorVisible(refAnchor) || !hasText() ||
                window.decorView !is ViewGroup
            ) {
                Log.e("FeatureHint", "The anchor view is invalid or the content of feature cue is not set.")
                callback?.invoke(false)
                return@post
            } else {
                // Runs before addView because it sets the layoutParams passed there.
                updateLayoutPosition()
                val windowContentView = window.decorView as ViewGroup
                if (forceDismissWhenTouch) {
                    // The overlay is added before the hint, so the hint stays above it and taps on
                    // the clickable body do not reach the overlay.
                    setForceDismissWhenTouch(windowContentView)
                }
                windowContentView.addView(this, layoutParams)
                animateIn(windowContentView)

                if (countDown > 0) {
                    scheduleCountdown(countDown)
                }
                if (shouldMoveWithAnchor) {
                    // Tracking starts only after the view is attached, since its listeners are
                    // bound to this view's tree observer.
                    startTrackingAnchor()
                }
                callback?.invoke(true)
            }
        }
    }

    // Counts down in one-second steps, then dismisses the hint.
    private fun scheduleCountdown(delay: Long) {
        // Example: with 6000 ms the runnable runs at once and then every second, the counter
        // reaching 0 on the seventh run about 6 s after show, which dismisses the hint or just
        // releases resources if it is no longer showing.
        if (delay <= 0) return

        var countDownHolder = delay
        val runnable = object : Runnable {
            override fun run() {
                if (countDownHolder > 0) {
                    countDownHolder -= 1000
                    handler.postDelayed(this, 1000)
                    return
                } else if (isShowing()) {
                    dismiss()
                } else {
                    releaseResources()
                }
            }
        }
        handler.post(runnable)
        // Stored so releaseResources can cancel the pending tick.
        dismissRunnable = runnable
    }

    private fun animateIn(rootView: ViewGroup) {
        // Alpha and scale grow together from 0 to 1 over 200 ms; the overshoot interpolator makes
        // the scale pass 1 briefly before settling.
        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f)
        alphaAnimator.duration = 200
        alphaAnimator.interpolator = OvershootInterpolator(0.6f)
        // The pivot sits at the arrow, so the hint appears to grow out of the point aimed at the
        // anchor.
        val pivotXY = getAnimationPivotXY()
        pivotX = pivotXY[0]
        pivotY = pivotXY[1]
        alphaAnimator.addUpdateListener {
            if (alphaAnimator.animatedValue is Float) {
                val value = alphaAnimator.animatedValue as Float
                alpha = value
                scaleX = value
                scaleY = value
                // Asks the decor view to redraw on each frame so the changing scale and alpha are
                // shown.
                rootView.postInvalidateOnAnimation()
            }
        }
        alphaAnimator.start()
    }

    private fun animateOut(rootView: ViewGroup) {
        val alphaAnimator = ValueAnimator.ofFloat(1f, 0f)
        alphaAnimator.duration = 200
        alphaAnimator.interpolator = AccelerateDecelerateInterpolator()
        val pivotXY = getAnimationPivotXY()
        pivotX = pivotXY[0]
        pivotY = pivotXY[1]
        alphaAnimator.addUpdateListener {
            if (alphaAnimator.animatedValue is Float) {
                val value = alphaAnimator.animatedValue as Float
                alpha = value
                scaleX = value
                scaleY = value
                rootView.postInvalidateOnAnimation()
            }
        }
        // Visibility is set to GONE before removal, so isShowing turns false even if the view is
        // reattached elsewhere.
        alphaAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
                rootView.removeView(this@FeatureHint)
            }
        })
        alphaAnimator.start()
    }

    private fun refreshLayout() {
        // Reuses the stored placement unless enableDynamicHintPosition is true, in which case the
        // hint may flip sides as the anchor moves.
        updateLayoutPosition()
        invalidate()
    }

    /**
     * Get the place of anchor bottom on the screen.
     */
    private fun getAnchorBottomY(): Int {
        // Returns raw screen y, without the status bar subtraction used for the center point, and
        // 0 once the anchor is gone.
        val anchorOnScreen = IntArray(2)
        val anchor = anchorRef.get()
        if (anchor != null) {
            anchor.getLocationOnScreen(anchorOnScreen)
            return anchorOnScreen[1] + anchor.measuredHeight
        }
        return 0
    }

    /**
     * Get the place of anchor center on the screen.
     */
    private fun getAnchorCenterPointF(): PointF {
        val anchorPlace = IntArray(2)
        val anchor = anchorRef.get()
        var xRet = 0f
        var yRet = 0f
        if (anchor != null) {
            anchor.getLocationOnScreen(anchorPlace)
            xRet = anchorPlace[0] + anchor.measuredWidth / 2f
            // The status bar height is subtracted here, so this y is measured from below the
            // status bar while getAnchorTopY and getAnchorBottomY are not.
            yRet = anchorPlace[1] - BarUtils.getStatusBarHeight(context) + anchor.measuredHeight / 2f
        }
        return PointF(xRet, yRet)
    }

    /**
     * Get the place of anchor top on the screen.
     */
    private fun getAnchorTopY(): Int {
        // The array starts zeroed, so a collected anchor yields 0.
        val anchorOnScreen = IntArray(2)
        val anchor = anchorRef.get()
        if (anchor != null) {
            anchor.getLocationOnScreen(anchorOnScreen)
        }
        return anchorOnScreen[1]
    }

    /**
     * @return FloatArray an array that contains 2 elements, x and y. It is used to construct the
     * animation's pivot, which is used to control the center of visual focus in the animation. For
     * specific animation types, the pivot is used as the center position for the visual operations
     * of scaling, rotation, etc. (For instance, a scale factor of 2 will expand all points away from
     * the pivot point by a factor of 2).
     */
    private fun getAnimationPivotXY(): FloatArray =
        floatArrayOf(
            computeLeftMargin(anchorCenter).toFloat(),
            (
                if (placement.getVerticalAlignment() == VerticalAlignment.TOP) {
                    // A hint below the anchor grows from its top edge, a hint above it from its
                    // bottom edge.
                    0f
                } else {
                    measuredHeight
                }
                ).toFloat()
        )

    private fun setArrowColor(@ColorInt arrowColor: Int) {
        // A color value of 0 is treated as unset and leaves the layout's arrow color.
        if (arrowColor != 0) {
            arrowTopAv.setColor(arrowColor)
            arrowBottomAv.setColor(arrowColor)
        }
    }

    private fun setIconDrawable(newIconDrawable: Drawable?) {
        // A null drawable hides the icon, so the text takes its space.
        if (newIconDrawable != null) {
            iconIv.setImageDrawable(newIconDrawable)
            iconIv.visibility = View.VISIBLE
        } else {
            iconIv.visibility = View.GONE
        }
    }

    private fun setText(newText: CharSequence?) {
        textTv.text = newText
    }

    private fun setTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            textTv.setTextColor(textColor)
        }
    }

    private fun updateArrowMargins(center: PointF) {
        // Only the arrow made visible by applyArrowVisibility gets new margins; with neither
        // visible nothing changes.
        val visibleArrowView: View = when {
            arrowTopAv.visibility == View.VISIBLE -> {
                arrowTopAv
            }
            arrowBottomAv.visibility == View.VISIBLE -> {
                arrowBottomAv
            }
            else -> return
        }
        val lp = visibleArrowView.layoutParams as MarginLayoutParams
        lp.setMargins(computeLeftMargin(center), lp.topMargin, computeRightMargin(center), lp.bottomMargin)
        visibleArrowView.layoutParams = lp
    }

    /**
     * Sets background color to the card view's body.
     */
    fun setBodyBackgroundColor(@ColorInt color: Int) {
        bodyView.setCardBackgroundColor(color)
    }

    // The body only needs to be clickable; no action is taken on click.
    override fun onClick(view: View) {
    }

    override fun onDetachedFromWindow() {
        // Runs on any removal, including the end of animateOut, so the countdown and overlay never
        // outlive the hint.
        releaseResources()
        super.onDetachedFromWindow()
    }

    fun setForceDismissWhenTouch(forceDismissWhenTouch: Boolean) {
        // Only read in show(), so it must be set before show() to have any effect.
        this.forceDismissWhenTouch = forceDismissWhenTouch
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setForceDismissWhenTouch(rootView: ViewGroup) {
        // A transparent full-screen view laid under the hint that catches taps anywhere outside
        // it.
        val forceDismissLayout = View(context)
        forceDismissLayout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        forceDismissLayout.setOnTouchListener { _, _ ->
            setVisibility(View.GONE)
            dismiss()
            // Returning false leaves the event unconsumed, so this plain view does not handle it
            // and the tap also reaches the UI beneath.
            false
        }
        rootView.addView(forceDismissLayout)
        forceDismissView = forceDismissLayout
    }

    enum class HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT,
        UNIDENTIFIED
    }

    enum class VerticalAlignment {
        TOP,
        CENTER,
        BOTTOM,
        UNIDENTIFIED
    }

    /**
     * The vertical part decides the side: TOP places the hint below the anchor, CENTER and BOTTOM
     * above it.
     */
    enum class Placement(
        private val horizontal: HorizontalAlignment,
        private val vertical: VerticalAlignment
    ) {
        LEFT_TOP(HorizontalAlignment.LEFT, VerticalAlignment.TOP),
        RIGHT_TOP(HorizontalAlignment.RIGHT, VerticalAlignment.TOP),
        CENTER(HorizontalAlignment.CENTER, VerticalAlignment.CENTER),
        CENTER_TOP(HorizontalAlignment.CENTER, VerticalAlignment.TOP),
        CENTER_BOTTOM(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM),
        LEFT_BOTTOM(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM),
        RIGHT_BOTTOM(HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM),
        UNIDENTIFIED(HorizontalAlignment.UNIDENTIFIED, VerticalAlignment.UNIDENTIFIED);

        fun getVerticalAlignment(): VerticalAlignment {
            return vertical
        }
    }

    enum class VerticalAnchor {
        ABOVE_ANCHOR,
        BELOW_ANCHOR
    }

    /**
     * Class for creating [FeatureHint]s.
     */
    @Suppress("Unused", "TooManyFunctions")
    class Builder(private val context: Context, private val window: Window, private val anchor: View) {

        /**
         * Defaults: gray arrow and body, black text, a 6000 ms countdown, and text size 0, which
         * keeps the layout's own size.
         */
        @ColorInt
        private var arrowColor = Color.GRAY
        private var text: CharSequence? = null
        private var textSizeUnit = TypedValue.COMPLEX_UNIT_SP
        private var textSize = 0f

        @ColorInt
        private var textColor = Color.BLACK

        private var icon: Drawable? = null

        @ColorRes
        private var textColorRes = 0

        @ColorRes
        private var arrowColorRes = 0

        @DrawableRes
        private var iconRes = 0
        private var countDown = 6000L

        private var enableDynamicHintPosition = true

        private var anchorSide: VerticalAnchor? = null
        private var moveWithAnchor = false
        private var forceDismissWhenTouch = false
        private var allowPartialVisibility = false

        /**
         * @return The color.
         */
        @get:ColorInt
        private val computedTextColor: Int
            get() {
                var color = textColor
                // A non-zero color resource overrides the directly set color.
                if (textColorRes != 0) {
                    color = ContextCompat.getColor(context, textColorRes)
                }
                return color
            }

        /**
         * @return The color.
         */
        @get:ColorInt
        private val computedArrowColor: Int
            get() {
                var color = arrowColor
                if (arrowColorRes != 0) {
                    color = ContextCompat.getColor(context, arrowColorRes)
                }
                return color
            }

        /**
         * @return The drawable.
         */
        private val computedIconDrawable: Drawable?
            get() {
                var iconDrawable = icon
                if (iconRes != 0) {
                    // A non-zero drawable resource overrides the directly set drawable and may
                    // come back null if it cannot be loaded.
                    iconDrawable = ContextCompat.getDrawable(context, iconRes)
                }
                return iconDrawable
            }

        fun setArrowColor2(@ColorInt color: Int): Builder {
            arrowColor = color
            return this
        }

        fun setMoveWithAnchor(move: Boolean): Builder {
            this.moveWithAnchor = move
            return this
        }

        fun setText2(newText: CharSequence?): Builder {
            text = newText
            return this
        }

        fun setTextColor2(@ColorInt color: Int): Builder {
            textColor = color
            return this
        }

        fun build(): FeatureHint {
            // The anchor is held weakly, so the built hint does not keep the anchor view alive.
            val featureHint = FeatureHint(context, window, WeakReference(anchor))

            featureHint.setText(text)
            featureHint.setTextSizeIfPositive(textSizeUnit, textSize)
            featureHint.setTextColor(computedTextColor)
            featureHint.setIconDrawable(computedIconDrawable)
            val arrowColor = computedArrowColor
            featureHint.setArrowColor(arrowColor)
            // The arrow color is also used for the card body, so arrow and body are drawn in one
            // color.
            featureHint.setBodyBackgroundColor(arrowColor)
            featureHint.featureHintListener = null
            featureHint.shouldMoveWithAnchor = moveWithAnchor
            featureHint.setForceDismissWhenTouch(forceDismissWhenTouch)
            featureHint.countDown = countDown
            featureHint.enableDynamicHintPosition = enableDynamicHintPosition
            featureHint.verticalAnchor = anchorSide
            featureHint.allowPartialVisibility = allowPartialVisibility

            return featureHint
        }
    }

    companion object

    interface Listener
}
