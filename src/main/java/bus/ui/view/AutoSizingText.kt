package bus.ui.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme.getTextSp
import kotlin.math.max

/**
 * A [BoxWithConstraints] composable that scales down its font size to fit the available space.
 *
 * @param modifier Modifier
 * @param maxFontSize maximum font size as initial state - each step will reduce this font size
 * @param minFontSize minimum font size as final state - the reduction will stop at this point
 * @param text the text to display
 * @param style pass font attributes (color, fontStyle etc.) to the [Text]
 * @param stepSize Subtract this much every step until step reaches minimum
 * @param lineHeightMultiplier Line height multiplied by font size
 * @param singleLine draw on one line, ellipsized once the minimum font size is reached
 *
 */
@Composable
public fun AutoSizingText(
    text: String,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit,
    minFontSize: TextUnit = getTextSp(10),
    style: TextStyle,
    stepSize: Float = 1f,
    lineHeightMultiplier: Float = 1.2f,
    singleLine: Boolean = false,
) {

    // A failed check throws IllegalStateException during composition.
    check(maxFontSize >= minFontSize) { "maxFontSize must be greater than minFontSize" }
    check(maxFontSize.value > 0f && minFontSize.value > 0f) { "font size must be greater than 0" }
    check(stepSize > 0f) { "step must be greater than 0" }
    check(lineHeightMultiplier > 0f) { "lineHeightMultiplier must be greater than 0" }

    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val constraints = constraints
        var fontSize = maxFontSize.value
        var lineHeight = lineHeightMultiplier * fontSize
        var doesOverflow = true
        // Each pass shrinks by stepSize until the text fits. With 20sp, step 1 and minimum 10sp,
        // sizes 20 down to 11 are measured.
        while (doesOverflow) {
            val style = style.copy(
                fontSize = fontSize.sp,
                lineHeight = lineHeight.sp
            )
            // Ellipsis only applies on a single line at the minimum size. Larger sizes clip while
            // still shrinking.
            val overFlow =
                if (singleLine && fontSize <= minFontSize.value) TextOverflow.Ellipsis
                else TextOverflow.Clip
            val maxLines =
                if (singleLine) 1
                else Int.MAX_VALUE

            val result = measurer.measure(
                text,
                style,
                constraints = constraints,
                overflow = overFlow,
                maxLines = maxLines,
            )

            if (!result.didOverflowWidth && !result.didOverflowHeight) doesOverflow = false
            else fontSize = max(minFontSize.value, fontSize - stepSize)
            // On reaching the minimum the loop stops without measuring again. The max() above
            // keeps a large step from dropping below minFontSize.
            if (fontSize <= minFontSize.value) doesOverflow = false
            // Line height follows each new size, for example 1.2 × 15sp gives 18sp.
            lineHeight = lineHeightMultiplier * fontSize
        }

        val style = style.copy(
            fontSize = fontSize.sp,
            lineHeight = lineHeight.sp
        )

        val maxLines =
            if (singleLine) 1
            else Int.MAX_VALUE

        // Recomputed from the final size so the drawn Text matches the last measurement.
        val overFlow =
            if (singleLine && fontSize <= minFontSize.value) TextOverflow.Ellipsis
            else TextOverflow.Clip

        Text(
            text = text,
            modifier = Modifier.fillMaxSize(),
            overflow = overFlow,
            maxLines = maxLines,
            style = style,
        )
    }
}
