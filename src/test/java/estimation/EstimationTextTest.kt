/*
 * Checks how EstimationFactory turns a feed estimate, its seconds and message, into a status, and
 * how EstimationChangePayload renders a status as text with a foreground colour span. The boolean
 * passed to styledText switches the shown cases between English and Chinese wording.
 */
package estimation

import android.app.Application
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import app.res.ValueIds
import app.transit.CrowdingLevel
import app.transit.EstimationStatus
import app.transit.Stop
import arrival.EstimationFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EstimationTextTest {

    private val context = RuntimeEnvironment.getApplication()
    private val stop = Stop("tpe", 1, "307", 0, "Northbound", 10, "Main Station", 3, 121.5, 25.0)

    private fun feed(seconds: Int, message: String = "") =
        Estimation(1, seconds, message, CrowdingLevel.Normal, emptyList(), 25.0, 121.5, "")

    @Test
    fun feedValuesGiveTheirStatus() {
        // Seconds of 59 give Arrived and 60 give Arriving, so that boundary sits at one minute;
        // negative seconds take their status from the message, and an unrecognised message gives
        // Unknown.
        assertEquals(EstimationStatus.Arrived, EstimationFactory.status(feed(59)))
        assertEquals(EstimationStatus.Arriving, EstimationFactory.status(feed(60)))
        assertEquals(EstimationStatus.OnTheWay, EstimationFactory.status(feed(180)))
        assertEquals(EstimationStatus.ArrivalAt, EstimationFactory.status(feed(-1, "12:30")))
        assertEquals(EstimationStatus.Depart, EstimationFactory.status(feed(-99, "未發車")))
        assertEquals(EstimationStatus.Unknown, EstimationFactory.status(feed(-3, "x")))
    }

    /**
     * Reads the last foreground colour span, so a later span overrides earlier ones; it throws if
     * the text has none.
     */
    private fun colorOf(text: CharSequence) =
        (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java).last().foregroundColor

    @Test
    fun estimatesShowMinutesOrLabelsInTheirStatusColour() {
        // 750 seconds is 12.5 minutes and shows as 12, so the minutes are rounded down.
        val onTheWay = EstimationChangePayload(stop, EstimationStatus.OnTheWay, feed(750)).styledText(context, false)
        assertEquals("12 mins", onTheWay.toString())
        assertEquals(ContextCompat.getColor(context, ValueIds.colorDefault), colorOf(onTheWay))

        val arriving = EstimationChangePayload(stop, EstimationStatus.Arriving, feed(120)).styledText(context, true)
        assertEquals("2 分", arriving.toString())
        assertEquals(ContextCompat.getColor(context, ValueIds.colorArriving), colorOf(arriving))

        // The status is passed in rather than derived, and Arrived shows a label instead of
        // minutes.
        val arrived = EstimationChangePayload(stop, EstimationStatus.Arrived, feed(10)).styledText(context, false)
        assertEquals("Approach", arrived.toString())
        assertEquals(ContextCompat.getColor(context, ValueIds.colorArrived), colorOf(arrived))
    }
}
