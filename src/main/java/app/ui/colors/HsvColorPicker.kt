/*
 * Lets the user pick a colour by hue, saturation and value. A dialog wraps a column holding a
 * value slider above a hue/saturation wheel. The picker keeps h, s and v as local state seeded
 * from the incoming colour: the slider writes v, the wheel writes h and s, and each write reports
 * the combined Color.hsv upward. The wheel image is generated per size into a bitmap in a
 * coroutine, scaled into the canvas and recycled on dispose. Bitmap generation, toPolar and
 * offsetOnCircle share one angle convention, so the crosshair lands on the touched colour.
 */
package app.ui.colors

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.extensions.toPx
import app.extensions.toDp
import app.theme.ThemeAccessor
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.withContext
import app.res.ResourceIds

/**
 * Nothing is composed until the column has a measured width, since both children size themselves
 * from it; the three HSV parts live in separate states so each child updates its own and reuses
 * the others.
 */
@Composable
private fun HsvColorPicker(
    modifier: Modifier = Modifier,
    color: Color,
    onColorChanged: (Color) -> Unit,
) {
    val hsv = color.toHsv()

    // Keyed on color, so passing a different colour reseeds h, s and v, while edits made through
    // the slider or wheel persist across recompositions with the same colour.
    val h = remember(color) { mutableFloatStateOf(hsv[0]) }
    val s = remember(color) { mutableFloatStateOf(hsv[1]) }
    val v = remember(color) { mutableFloatStateOf(hsv[2]) }

    // Width in pixels from onSizeChanged; it starts at 0, so the first pass shows an empty column
    // and the children appear once layout reports a width.
    val boxWidth = remember { mutableIntStateOf(0) }

    Column(modifier = modifier.onSizeChanged { boxWidth.intValue = it.width }) {
        if (boxWidth.intValue > 0) {
            ValueSlider(
                boxWidth.intValue.toDp(),
                h.floatValue,
                s.floatValue,
                v,
                onChange = {
                    v.floatValue = it
                    onColorChanged(Color.hsv(h.floatValue, s.floatValue, v.floatValue))
                })

            Spacer(Modifier.height(4.dp))

            // Setting h and s changes the keys of the wheel's remembered indicator position, so
            // the crosshair is recomputed from the new hue and saturation on the next
            // recomposition.
            HueAndSaturationWheel(boxWidth.intValue.toDp(), h, s) { hue, saturation ->
                h.floatValue = hue
                s.floatValue = saturation
                onColorChanged(Color.hsv(h.floatValue, s.floatValue, v.floatValue))
            }

            Spacer(Modifier.height(4.dp))
        }


    }
}

/**
 * Each change in the picker is pushed to the dialog through updateState, and onDismiss receives
 * the dialog's nullable result unchanged.
 */
@Composable
fun HsvColorPickerDialog(color: Color, onDismiss: (Color?) -> Unit) {
    BusDialog(
        title = stringResource(ResourceIds.color_picker_title),
        positiveText = stringResource(android.R.string.ok),
        negativeText = stringResource(android.R.string.cancel),
        null,
        onDismiss = { onDismiss.invoke(it) },
        content = { _, _, _, updateState ->
            HsvColorPicker(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight().padding(horizontal = 16.dp),
                color = color,
                onColorChanged = { updateState.invoke(it) })
        })
}

/**
 * Example with a 300 px size and a 20 px indicator: pad is 10, the drawn image spans 280 px,
 * imageRadius is 140 and the centre sits at (150, 150), leaving a margin so the crosshair is not
 * clipped at the rim.
 */
@Composable
private fun HueAndSaturationWheel(
    size: Dp,
    hueState: State<Float>,
    saturationState: State<Float>,
    onChange: (Float, Float) -> Unit,
) {
    val density = LocalDensity.current.density
    val radiusPx = size.toPx() / density
    val bitmap = remember {
        mutableStateOf<ImageBitmap?>(null)
    }

    val indicatorSize = CookieObserver.indicatorSize().toPx()
    val indicatorStroke = CookieObserver.indicatorStrokeWidth().toPx()
    val pad = (indicatorSize / 2).toInt()
    val radius = (size.toPx() - (2 * pad)).toInt()
    val imageRadius = radius / 2
    val startPoint = (imageRadius + pad).toFloat()
    val center = Offset(startPoint, startPoint)

    // Keyed on the current hue and saturation so the crosshair follows changes made outside the
    // wheel; offsetOnCircle works in image coordinates, so pad is added to move into canvas
    // coordinates.
    val indicatorOffset = remember(hueState.value, saturationState.value) {
        mutableStateOf(
            offsetOnCircle(
                hueState.value,
                saturationState.value,
                imageRadius.toFloat()
            ) + Offset(
                pad.toFloat(),
                pad.toFloat()
            )
        )
    }

    // Regenerates the wheel image whenever radiusPx changes; until it finishes, bitmap is null and
    // the canvas draws nothing.
    LaunchedEffect(radiusPx) {
        bitmap.value = createHSVBitmap(radiusPx.toInt()).asImageBitmap()
    }

    Canvas(
        modifier = Modifier
            .size(size)
            .pointerInput(bitmap.value) {
                // Keyed on the bitmap so the handlers restart when the image is replaced. Tap and
                // drag share one logic: report hue and saturation, then place the crosshair at the
                // touch, or on the rim if the touch is outside.
                detectTapGestures(
                    onTap = { offset ->
                        val polar = toPolar(offset - Offset(pad.toFloat(), pad.toFloat()), imageRadius.toFloat())
                        onChange.invoke(polar.first, polar.second)


                        val centerX = offset.x - center.x
                        val centerY = offset.y - center.y

                        val euclid = (centerX * centerX + centerY * centerY).let { sqrt(it) }

                        // Points outside the wheel are projected onto its edge
                        val point = if (euclid <= imageRadius.toFloat()) {
                            offset
                        } else {
                            val positionX = imageRadius * cos(
                                atan2(centerY, centerX) + kotlin.math.PI
                            )
                            val positionY = imageRadius * sin(
                                atan2(centerY, centerX) + kotlin.math.PI
                            )
                            // Adding PI before cos and sin negates them, so subtracting from the
                            // centre lands on the rim in the touch direction; a tap at (300, 150)
                            // is 150 px out, beyond 140, and is drawn at (290, 150).
                            Offset((center.x - positionX).toFloat(), (center.y - positionY).toFloat())

                        }
                        indicatorOffset.value = point
                    })
            }
            .pointerInput(bitmap.value) {
                detectDragGestures { change, _ ->

                    val polar = toPolar(change.position - Offset(pad.toFloat(), pad.toFloat()), imageRadius.toFloat())
                    // toPolar caps saturation at 1, so a drag past the rim still reports the edge
                    // colour for that angle.
                    onChange.invoke(polar.first, polar.second)

                    val centerX = change.position.x - center.x
                    val centerY = change.position.y - center.y

                    val euclid = (centerX * centerX + centerY * centerY).let { sqrt(it) }

                    val point = if (euclid <= imageRadius.toFloat()) {
                        change.position
                    } else {
                        val positionX = imageRadius * cos(
                            atan2(centerY, centerX) + kotlin.math.PI
                        )
                        val positionY = imageRadius * sin(
                            atan2(centerY, centerX) + kotlin.math.PI
                        )
                        Offset((center.x - positionX).toFloat(), (center.y - positionY).toFloat())
                    }
                    indicatorOffset.value = point
                }
            }
    ) {
        // The image is scaled into a radius-by-radius square at (pad, pad), whatever pixel size it
        // was generated at.
        bitmap.value?.let {
            drawImage(
                image = it,
                dstOffset = IntOffset(pad, pad),
                dstSize = IntSize(radius, radius),
                filterQuality = FilterQuality.High
            )

            indicatorOffset.value.let {
                // Two lines, each twice indicatorSize long, form a crosshair centred on the point;
                // it is skipped only when the point is exactly the origin.
                if (it != Offset.Zero) {
                    drawLine(
                        CookieObserver.indicatorColor(),
                        Offset(it.x, it.y - indicatorSize),
                        Offset(it.x, it.y + indicatorSize),
                        indicatorStroke
                    )
                    drawLine(
                        CookieObserver.indicatorColor(),
                        Offset(it.x - indicatorSize, it.y),
                        Offset(it.x + indicatorSize, it.y),
                        indicatorStroke
                    )
                }
            }
        }
    }

    // Recycles the last generated bitmap when the wheel leaves composition; the isRecycled check
    // stops a second recycle.
    DisposableEffect(Unit) {
        onDispose {
            bitmap.value?.asAndroidBitmap()?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }
}

/**
 * The track is inset by sliderRadius on both sides so the thumb fits at either end. With w of 300
 * px and a 12 px radius, sliderWidth is 276; value 0.5 puts indicatorX at 138 and the thumb centre
 * at 150.
 */
@Composable
private fun ValueSlider(
    w: Dp,
    hue: Float,
    saturation: Float,
    value: State<Float>,
    onChange: (Float) -> Unit,
) {
    val sliderRadius = CookieObserver.sliderRadius().toPx()
    val sliderWidth = w.toPx() - (2 * sliderRadius)

    // Keyed on the incoming value so the thumb resyncs when v changes elsewhere, such as when a
    // new colour reseeds the picker.
    val indicatorX = remember(value.value) { mutableFloatStateOf(value.value * sliderWidth) }

    // The thumb's inner fill shows the colour at the current value, while the track runs from
    // black to the same hue and saturation at full value.
    val fill = Color.hsv(hue, saturation, value.value)

    Canvas(
        modifier = Modifier
            .size(w, CookieObserver.sliderHeight())
            .pointerInput(Unit) {
                // A tap moves the thumb under the finger after removing the inset and clamping to
                // the track, so a tap at x = 12 gives value 0 and one past the end gives 1.
                detectTapGestures(onTap = { offset ->
                    indicatorX.floatValue = (offset.x - sliderRadius).coerceIn(0f, sliderWidth)
                    onChange.invoke(indicatorX.floatValue / sliderWidth)
                })
            }.pointerInput(Unit) {
                // Drags move the thumb by dragAmount rather than jumping to the finger, clamped to
                // the same range.
                detectHorizontalDragGestures { _, dragAmount ->
                    indicatorX.floatValue =
                        (indicatorX.floatValue + dragAmount).coerceIn(0f, sliderWidth)
                    onChange.invoke(indicatorX.floatValue / sliderWidth)
                }
            },
        onDraw = {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Black,
                        Color.hsv(hue, saturation, 1f),
                    ),
                    startX = 0f,
                    endX = sliderWidth
                ),
                size = size.copy(width = sliderWidth),
                topLeft = Offset(sliderRadius, 0f)
            )

            val posX = sliderRadius + indicatorX.floatValue

            drawCircle(
                Color.White,
                sliderRadius,
                Offset(posX, size.height / 2f)
            )

            drawCircle(
                fill,
                sliderRadius - 2.dp.toPx(),
                Offset(posX, size.height / 2f)
            )
        })
}

/**
 * colorToHSV fills hue in degrees, then saturation and value between 0 and 1, the index order
 * HsvColorPicker reads.
 */
private fun Color.toHsv(): FloatArray {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    return hsv
}

// Renders a hue/saturation wheel: hue by angle, saturation by distance from the centre.
private suspend fun createHSVBitmap(outputSize: Int): Bitmap {
    return withContext(ThemeAccessor.getDefaultDispatcher()) {
        val radius = outputSize / 2f
        // Row-major: index i maps to column i % outputSize and row i / outputSize, matching the
        // stride passed to setPixels below.
        val bitmap = IntArray(outputSize * outputSize) { i ->
            val x = i % outputSize
            val y = i / outputSize

            val centerX = x - radius
            val centerY = y - radius

            val euclideanDistance = (centerX * centerX + centerY * centerY).let { sqrt(it) }

            // Value is fixed at 1 in the image, so brightness is shown only by the slider.
            if (euclideanDistance <= radius) {
                // atan2 yields -PI to PI; adding PI gives 0 to 2PI, which toDegrees turns into 0
                // to 360, so a pixel left of centre gets 360, the same hue as 0.
                val hue = (atan2(centerY, centerX) + kotlin.math.PI).toFloat()
                Color.hsv(
                    hue.toDegrees(),
                    euclideanDistance / radius,
                    1f
                ).toArgb()
            } else {
                // Pixels outside the circle are 0, fully transparent in ARGB, so the square's
                // corners show what lies behind.
                0
            }
        }

        val img = Bitmap.createBitmap(
            outputSize,
            outputSize, Bitmap.Config.ARGB_8888
        )
        img.setPixels(bitmap,
            0, outputSize, 0, 0, outputSize, outputSize)
        return@withContext img
    }
}

/**
 * Inverse of toPolar: toPolar adds 180 degrees to the atan2 angle, so adding 180 again modulo 360
 * recovers the direction. Hue 0, saturation 1 and radius 140 give (0, 140), the left rim, where
 * the bitmap also draws hue 0.
 */
private fun offsetOnCircle(hue: Float, satuation: Float, radius: Float) : Offset {
    val radian = Math.toRadians(((hue + 180) % 360).toDouble())
    val r = satuation * radius
    return Offset(
        cos(radian).toFloat() * r + radius,
        sin(radian).toFloat() * r + radius
    )
}

// Hue in degrees and saturation (capped at 1) of a point relative to the wheel centre.
private fun toPolar(offset: Offset, radius: Float): Pair<Float, Float> {
    // The caller has already subtracted pad, so subtracting radius measures from the wheel centre:
    // a canvas tap at (300, 150) arrives as (290, 140), giving (150, 0), angle 180 degrees and
    // saturation min(1, 150/140) = 1.
    val relX = offset.x - radius
    val relY = offset.y - radius
    val euclid = sqrt(relX * relX + relY * relY)
    val angle = (atan2(relY, relX) + kotlin.math.PI).toFloat()
        .toDegrees()
    val length = min(1f, euclid / radius)
    return angle to length
}

/**
 * Converts radians to degrees.
 */
private fun Float.toDegrees() = (this * 180)/ kotlin.math.PI.toFloat()
