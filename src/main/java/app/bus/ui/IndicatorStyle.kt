/*
 * Two fixed indicator configurations, each a singleton object that passes its sizes, spacing,
 * shape and drag distances to the shared base. Each object compares equal only to its own type,
 * returns a constant hash code and prints a short label.
 */
package app.bus.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The constructor parameters are all read-only; indicatorSize is nullable because LegacyStyle
 * passes null.
 */
sealed class IndicatorStyle(
        val indicatorSize: Dp?,
        val strokeWidth: Dp,
        val strokeGap: Dp,
        val indicatorShape: Shape,
        val edgeMargin: Dp,
        val pullDistance: Dp,
        val refreshOffset: Dp,
        val dragThreshold: Dp,
        val maxDistance: Dp
) {
    object BusStyle : IndicatorStyle(
            (32).dp,
            4.dp,
            (-2).dp,
            RoundedCornerShape(10.dp),
            8.dp,
            8.dp,
            4.dp,
            8.dp,
            8.dp
    ) {
        /**
         * Since BusStyle is a singleton, a type check is enough for equality, and the constant
         * hashCode below stays consistent with it.
         */
        override fun equals(other: Any?): Boolean = other is BusStyle

        override fun hashCode(): Int = 412813679

        override fun toString(): String = "Bus"
    }

    object LegacyStyle : IndicatorStyle(
            null,
            3.dp,
            (-2).dp,
            RectangleShape,
            12.dp,
            0.dp,
            0.dp,
            10.dp,
            10.dp
    ) {
        override fun equals(other: Any?): Boolean = other is LegacyStyle

        override fun hashCode(): Int = 1912196730

        override fun toString(): String = "Legacy"
    }
}
