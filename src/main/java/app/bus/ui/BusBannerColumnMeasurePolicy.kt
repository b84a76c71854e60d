/*
 * Measures two slot lists: slot 0 must hold a content item, and slot 1 may hold the ad. The ad is
 * measured first under the full constraints, so its height is known before the content is
 * measured.
 */
package app.bus.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

// Places the optional ad at the bottom and gives the content the remaining height.
internal object BusBannerColumnMeasurePolicy: MultiContentMeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        // Only the first item of each slot is measured and placed.
        val adMeasurable = measurables.getOrNull(1)?.get(0)
        val placeableAd: Placeable? = adMeasurable?.measure(constraints)
        val adHeight = placeableAd?.height ?: 0
        val adWidth = placeableAd?.width ?: 0
        val placeableContent = measurables[0].first().measure(
            constraints.copy(maxHeight = constraints.maxHeight - adHeight)
        )

        // Takes the full maxHeight and the wider child, e.g. maxHeight 800 with a 50px ad leaves
        // the content 750 and puts the ad at y=750.
        return layout(placeableContent.width.coerceAtLeast(adWidth), constraints.maxHeight) {
            placeableContent.place(0, 0)
            placeableAd?.apply {
                place(0, constraints.maxHeight - adHeight)
            }
        }
    }
}
