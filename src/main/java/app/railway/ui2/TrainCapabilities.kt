/*
 * Draws an end-aligned row of 16dp icons for the features a train offers. The enabledCapabilities
 * extension walks every Capability entry in enum order, matches each entry to its Train flag, and
 * keeps the entries whose flag is true. TrainCapabilities draws that list, using each label string
 * as the icon's content description.
 */
package app.railway.ui2

import app.railway.model.Train
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun TrainCapabilities(modifier: Modifier = Modifier, train: Train) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        val capabilities = train.enabledCapabilities
        capabilities.forEachIndexed { index, capability ->
            if (index != 0 && index < capabilities.size) {
                Spacer(Modifier.width(4.dp))
            }
            Image(
                painterResource(capability.iconRes),
                stringResource(capability.labelRes),
                Modifier.size(16.dp)
            )
        }
    }
}

// Capabilities the train offers, in declaration order of the enum.
internal val Train.enabledCapabilities
    get() = buildList {
        Capability.entries.forEach {
            // The when is an expression over the enum, so it must cover every entry, and a new
            // Capability will not compile until a branch is added here.
            when (it) {
                Capability.Daily -> it.filterCapability { isDaily }
                Capability.ExtraTrain -> it.filterCapability { isExtraTrain }
                Capability.OverNight -> it.filterCapability { isOverNight }
                Capability.WheelChair -> it.filterCapability { hasWheelChair }
                Capability.ParentChild -> it.filterCapability { hasParentChild }
                Capability.BreastFeed -> it.filterCapability { hasBreastFeed }
                Capability.Bike -> it.filterCapability { hasBike }
            }?.let(::add)
        }
    }

/**
 * Returns the receiver when the flag is true and null otherwise, so ?.let(::add) skips features
 * the train lacks.
 */
private fun Capability.filterCapability(filter: () -> Boolean): Capability? =
    if (filter()) this else null
