/*
 * Compose shimmer placeholder: an infinite transition moves a progress value from 0 to 100 and
 * restarts each cycle, and on every frame the canvas clips to the caller's placeholder path and
 * draws a gradient band whose horizontal position follows that progress. The caller supplies the
 * shape through onDrawPlaceholder, the band width in dp and the gradient colors, while duration,
 * delay and easing tune the sweep.
 */
package app.ui.core

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.extensions.dpToPx
import kotlinx.collections.immutable.ImmutableList

@Composable
fun ShimmerLoadingView(
  modifier: Modifier = Modifier,
  indicatorWidth: Float,
  indicatorColors: ImmutableList<Color>,
  durationMillis: Int = 1500,
  delayMillis: Int = 0,
  easing: Easing = LinearEasing,
  onDrawPlaceholder: DrawScope.() -> Path
) {
  val transition = rememberInfiniteTransition(label = "transition")
  val progress by transition.animateFloat(
    label = "translateAnim",
    initialValue = 0F,
    targetValue = 100F,
    animationSpec = infiniteRepeatable(
      animation = tween(
        durationMillis = durationMillis,
        delayMillis = delayMillis,
        easing = easing
      ),
      repeatMode = RepeatMode.Restart
    )
  )
  // The width is truncated to an Int before conversion, so 24.7 dp is treated as 24 dp.
  val indicatorWidthPx = dpToPx(indicatorWidth.toInt()).toFloat()
  Canvas(
    modifier = modifier
  ) {

    val placeholderPath = onDrawPlaceholder()

    // The band travels the canvas width plus its own width, so it starts fully off the left edge
    // and ends just past the right: with a 300 px canvas, a 50 px band and progress 50, the offset
    // is 175 and the band spans 125 to 175.
    val currentOffset = (this.size.width + indicatorWidthPx) * progress / 100

    val indicatorRectTopLeft = Offset(currentOffset - indicatorWidthPx, 0F)
    val indicatorRectTopRight = Offset(currentOffset, 0F)
    val indicatorRectSize = Size(indicatorWidthPx, size.height)

    val savedSize = drawContext.size
    // Saving before clipping lets the later restore remove the clip, so other drawing in this
    // scope is not confined to the placeholder path.
    drawContext.canvas.save()

    drawContext.transform.clipPath(path = placeholderPath, clipOp = ClipOp.Intersect)
    // The gradient's start and end match the band's left and right edges, so the whole color list
    // spreads across exactly the band width.
    drawRect(
      brush = Brush.linearGradient(
        colors = indicatorColors,
        start = indicatorRectTopLeft,
        end = indicatorRectTopRight,
      ), topLeft = indicatorRectTopLeft, size = indicatorRectSize
    )
    drawContext.canvas.restore()
    drawContext.size = savedSize

  }
}
