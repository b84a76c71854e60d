package railwayview

import androidx.compose.material.Colors
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.bus.theme.BusColor
import app.railway.ui2.TrainStatus

/**
 * Paints a train row's status over its content: a departed row is dimmed with a half-transparent
 * surface, the next train to depart gets a highlight bar at its start edge, and any later train is
 * left as it is.
 */
fun DrawScope.drawTrainStatus(state: TrainStatus, colors: BusColor, colorScheme: Colors) {
    when (state) {
        TrainStatus.Passed -> drawRect(color = colorScheme.surface.copy(alpha = 0.5f))
        TrainStatus.Latest -> drawRect(
            color = colors.time_highlight_bg,
            size = Size(4.dp.toPx(), size.height),
        )
        TrainStatus.Normal -> Unit
    }
}
