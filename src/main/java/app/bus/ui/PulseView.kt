/*
 * Draws a pulsing marker: a translucent accent circle that grows outward and fades, under a white
 * ring and a small accent dot. One infinite animator drives the motion, and each of its updates
 * asks for a redraw. Attaching the view to a window registers the update listener and restarts the
 * animation; detaching removes the listener and cancels it.
 */
package app.bus.ui

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import app.resources3.DimensionUtils

/**
 * Also acts as its own animator update listener, so each animation frame triggers onDraw.
 */
class PulseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), AnimatorUpdateListener {
    @ColorInt
    private val accentColor = Color.parseColor("#3E5DC6")

    /**
     * Starts at construction and runs while the view is attached to a window; it is cancelled on
     * detach and restarted on attach, like the update listener.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        // One pulse cycle lasts 1.5 seconds and then repeats from 0 indefinitely.
        duration = 1500L
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        start()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // This red is never seen: onDraw sets the colour before each of its three circles.
        color = Color.RED
    }

    /**
     * Posts the redraw for the next display frame, so onDraw reads the latest fraction from the
     * animator.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing the listeners first keeps repeated attaches from registering this view twice.
        animator.removeAllUpdateListeners()
        animator.addUpdateListener(this)
        // After a detach, cancel() leaves the animator not started, so this restarts it.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.removeAllUpdateListeners()
        // Cancelling stops the infinite animation while the view is off screen.
        animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // shr(1) halves the width and height to find the canvas centre.
        val cx = canvas.width.shr(1).toFloat()
        val cy = canvas.height.shr(1).toFloat()

        // the mid radius for the white circle
        val mr = (canvas.width.shr(3) + canvas.width.shr(4) - canvas.width.shr(5)).toFloat()
        // the outer radius for pulse circle
        val or = (canvas.width.shr(3) + mr + canvas.width.shr(4))
        // Draw pulse circle
        val animatedFraction = animator.animatedValue as Float
        // For a width of 320: mr = 40 + 20 - 10 = 50 and or = 40 + 50 + 20 = 110. At fraction 0.5
        // the pulse radius is 80 and its alpha is 90.
        paint.style = Paint.Style.FILL
        paint.apply {
            color = accentColor
            // Alpha falls linearly from 180 at fraction 0 to 0 at fraction 1, so the pulse fades
            // as it grows.
            alpha = (180 * (1 - animatedFraction)).toInt()
        }
        // The radius interpolates linearly from mr to or as the fraction goes from 0 to 1.
        canvas.drawCircle(cx, cy, mr * (1 - animatedFraction) + or * animatedFraction, paint)

        // Draw white border
        paint.style = Paint.Style.FILL
        paint.apply {
            color = Color.WHITE
            alpha = 255
        }
        canvas.drawCircle(cx, cy, mr, paint)
        // Draw main circle
        paint.style = Paint.Style.FILL
        paint.apply {
            color = accentColor
            alpha = 255
        }
        // The inner dot keeps a fixed 7dp radius whatever the view width.
        canvas.drawCircle(cx, cy, DimensionUtils.dpToPx(7).toFloat(), paint)
    }
}
