/*
 * Orders bus estimations by estimated arrival and remembers where each stop landed in the most
 * recent ordering. orderStops sorts with StopComparator, which gets each entry's seconds from
 * arrivalSecondsFor: a clock-time message is parsed first, and the estimate's seconds are the
 * fallback. rebuildIndex then refills the map that indexOf and hasStops read, so both reflect only
 * the latest orderStops call.
 */
package app.bus.passby

import app.transit.EstimationStatus
import app.transit.Stop
import estimation.BusEstimation
import java.util.Calendar
import java.util.regex.Pattern

class StopSorter(private val messageToSecondsParser: (String) -> Int = ClockTimeParser) {

    private val secondsByStop = mutableMapOf<String, Int>()

    private fun stopKey(stop: Stop): String {
        // Route key and stop id together form the key, so the same stop id on different routes
        // gets separate entries.
        return "${stop.routeKey} ${stop.stopId}"
    }

    /**
     * Compares by route name first and uses path name only when the route names are equal.
     */
    private fun compareStops(a: Stop, b: Stop): Int =
        a.routeName.compareTo(b.routeName).takeIf { it != 0 } ?: a.pathName.compareTo(b.pathName)

    private fun arrivalSecondsFor(busEstimation: BusEstimation): Int {
        val estimation = busEstimation.estimate.data

        // Loading yields -1, which the comparator treats as having no known arrival, so these
        // entries sort after all timed entries.
        return if (busEstimation.estimate.status == EstimationStatus.Loading) {
            -1
        } else {
            // A parser result of -1 means the message is not a clock time, so the estimate's
            // seconds are used instead, or 0 when data is null; for example, message "5 min" with
            // seconds 300 gives 300.
            messageToSecondsParser(estimation?.message ?: "").takeIf { it != -1 } ?: (estimation?.seconds ?: 0)
        }
    }

    private fun rebuildIndex(buses: List<BusEstimation>) {
        // The map is cleared first so stops missing from the new list lose their old positions;
        // when keys are duplicated, the last index wins.
        secondsByStop.clear()
        buses.forEachIndexed { index, bus ->
            secondsByStop[stopKey(bus.estimate.stop)] = index
        }
    }

    // Turns an "H:mm" message into the seconds until that clock time (next day if already past), or -1.
    private object ClockTimeParser : (String) -> Int {
        override fun invoke(message: String): Int {
            val match = Pattern.matches("^\\d+:\\d+$", message)
            if (!match) {
                return -1
            } else {
                val components = message.split(":".toRegex())
                val hours = components[0].toInt()
                val minutes = components[1].toInt()
                val nowDate = Calendar.getInstance()
                val arrivalDate = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hours)
                    set(Calendar.MINUTE, minutes)

                    if (nowDate.after(this)) {
                        add(Calendar.DATE, 1)
                    }
                }
                // Worked example: at 23:50 the message "0:10" falls before now today, so one day
                // is added, giving about 1200 seconds.
                return (arrivalDate.timeInMillis - nowDate.timeInMillis).toInt() / 1000
            }
        }
    }

    // Known arrival times first (soonest first), then stops without one; ties fall back to route and path.
    private inner class StopComparator : Comparator<BusEstimation> {
        override fun compare(a: BusEstimation, b: BusEstimation): Int {
            val arrivalSecondsA = arrivalSecondsFor(a)
            val arrivalSecondsB = arrivalSecondsFor(b)

            return when {
                arrivalSecondsA >= 0 && arrivalSecondsB >= 0 ->
                    (arrivalSecondsA - arrivalSecondsB).takeIf { it != 0 } ?: compareStops(a.stop, b.stop)
                arrivalSecondsA < 0 && arrivalSecondsB < 0 -> compareStops(a.stop, b.stop)
                // Only A has a known time here, so A sorts first.
                arrivalSecondsA >= 0 -> -1
                else -> 1
            }
        }
    }

    private fun sortStops(buses: List<BusEstimation>): List<BusEstimation> {
        return buses.sortedWith(StopComparator())
    }

    fun indexOf(stop: Stop): Int? {
        return secondsByStop[stopKey(stop)]
    }

    fun orderStops(stops: List<BusEstimation>): List<BusEstimation> {
        // The index is built from the sorted list, so indexOf returns positions in the list this
        // call returns.
        return sortStops(stops).also { rebuildIndex(it) }
    }

    /**
     * Returns false before any orderStops call and after ordering an empty list.
     */
    fun hasStops(): Boolean = secondsByStop.isNotEmpty()
}
