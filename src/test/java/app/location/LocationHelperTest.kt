/*
 * Pins LocationHelper.formatDistance: -1 gives a question-mark placeholder, 250 stays in metres,
 * 1500 becomes 1.5km, and 0 with the flag set reads 0.0 in kilometre units.
 */
package app.location

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationHelperTest {

    @Test
    fun distancesShowInMetresBelowOneKilometreAndInKilometresAbove() {
        assertEquals("? m", LocationHelper.formatDistance(-1, false))
        assertEquals("250m", LocationHelper.formatDistance(250, false))
        assertEquals("250公尺", LocationHelper.formatDistance(250, true))
        assertEquals("1.5km", LocationHelper.formatDistance(1500, false))
        assertEquals("0.0公里", LocationHelper.formatDistance(0, true))
    }
}
