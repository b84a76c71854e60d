/*
 * Models a live bus whose type and note come from integer codes through companion factories.
 * Equality and hashing use only busId, so one bus keeps a single identity while its position and
 * stop change.
 */
package app.transit

import java.util.Objects

data class Bus(
    val busId: String,
    val busType: BusType?,
    val busNote: BusNote?,
    val busFull: Boolean,
    val routeKey: Int?,
    val routeId: Int?,
    val routeName: String?,
    val pathId: Int?,
    val pathName: String?,
    val stopId: Int?,
    val stopName: String?,
    val lon: Double,
    val lat: Double
) {
    // Buses are identified by their id only
    override fun equals(other: Any?): Boolean {
        // If other is not a Bus, this falls back to reference equality, which is false here.
        return if (other is Bus) busId == other.busId
        else super.equals(other)
    }

    /**
     * Hashes only busId to match equals, so a set holds at most one entry per id.
     */
    override fun hashCode(): Int {
        return Objects.hash(busId)
    }

    enum class BusNote {
        Dog, None;

        companion object BusNoteFactory {
            /**
             * Only code 1 maps to Dog; 0, negatives and any other value give None.
             */
            fun fromCode(code: Int): BusNote {
                return when (code) {
                    1 -> Dog
                    else -> None
                }
            }
        }
    }

    enum class BusType {
        Normal, LowFloor, FuKang, DoubleDecker;

        companion object BusTypeFactory {
            /**
             * Codes outside 1..3 all map to Normal; for example, 0 and 4 both give Normal.
             */
            fun fromCode(code: Int): BusType {
                return when (code) {
                    1 -> LowFloor
                    2 -> FuKang
                    3 -> DoubleDecker
                    else -> Normal
                }
            }
        }
    }
}
