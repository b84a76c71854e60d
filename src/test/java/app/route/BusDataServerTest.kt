/*
 * Fetches route 101's file and its estimates from the server TestEnvironment sets up. It checks
 * the stop names of path 0, then checks that path's first stop estimate against departures
 * computed from the current Taipei time.
 */
package app.route

import android.app.Application
import app.TestEnvironment
import app.api2.RouteRetrofit
import estimation2.EstimationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusDataServerTest {

    @Test
    fun aRoutesStopsAndItsFirstStopsEstimateFollowTheDataSetAndTheClock() {
        TestEnvironment.setUp(RuntimeEnvironment.getApplication())

        val route = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow()
        val firstPath = route.pathList.first { it.pathId == 0 }
        assertEquals(
            listOf("Ximen", "Taipei Main Station", "Shandao Temple", "Zhongxiao Xinsheng", "Zhongxiao Fuxing",
                "Sun Yat-sen Memorial Hall", "Taipei City Hall"),
            firstPath.stopList.map { it.stopName }
        )

        // Route 101 leaves its first stop every 8 minutes from 05:30 to 23:00, Taipei time.
        val now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay()
        val estimates = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!
        val estimate = estimates.estimations[firstPath.stopList.first().stopId]
        // Departures as seconds of day, from 19800 to 82800 in 480-second steps. For example, at
        // 07:03 now is 25380, next is 25560, and 180 seconds are expected. Next is null once the
        // last departure has passed.
        val next = (5 * 3600 + 30 * 60..23 * 3600 step 8 * 60).firstOrNull { it >= now }
        when {
            // Past 23:00 the estimate must carry -3 seconds, and before 05:30 the text 5:30.
            // Otherwise its seconds may differ from the computed wait by at most two.
            next == null -> assertEquals(-3, estimate.seconds)
            next == 5 * 3600 + 30 * 60 && next > now -> assertEquals("5:30", estimate.message)
            else -> assertTrue("${estimate.seconds} vs ${next - now}", abs(estimate.seconds - (next - now)) <= 2)
        }
    }
}
