/*
 * Pairs departure and arrival Offsets, each holding a start and end string. The written-out equals
 * and hashCode compare fields one by one and combine hashes as 31 times the first plus the second.
 */
package app.time2

data class TimeOffset(
    val departure : Offset,
    val arrival : Offset
) {
    data class Offset(
        val start : String,
        val end : String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Offset) return false

            if (start != other.start) return false
            if (end != other.end) return false

            return true
        }

        override fun hashCode(): Int {
            var result = start.hashCode()
            // For a start hash of 2 and an end hash of 5 this gives 31*2+5 = 67.
            result = 31 * result + end.hashCode()
            return result
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeOffset) return false

        if (departure != other.departure) return false
        if (arrival != other.arrival) return false

        return true
    }

    override fun hashCode(): Int {
        var result = departure.hashCode()
        result = 31 * result + arrival.hashCode()
        return result
    }
}
