/*
 * Reports the current trip direction as an event, then advances the direction state to the next
 * enum constant.
 */
package app.railway.ui

import androidx.compose.runtime.MutableState
import railway.TripDirection

private class ToggleDirectionAction(
    private val onChange: (String) -> Unit,
    private val directionState: MutableState<TripDirection>,
) : Function0<Unit> {

    override fun invoke() {

        val direction = when (directionState.value) {
            TripDirection.Departure -> "departure"
            TripDirection.Arrival -> "arrival"
        }
        onChange(direction)

        // The when above has no else branch, so TripDirection has just these two values, and the
        // modulo step flips from one to the other.
        val nextIndex = (directionState.value.ordinal + 1) % TripDirection.values().size
        directionState.value = TripDirection.values()[nextIndex]
    }
}
