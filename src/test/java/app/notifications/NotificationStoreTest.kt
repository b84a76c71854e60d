/*
 * Checks that NotificationStore keeps at most twenty messages, that a second instance on the same
 * context reads them back newest first, and that links and text with &, < and > come back
 * unchanged.
 */
package app.notifications

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationStoreTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheNewestTwentyAcrossReloads() {
        val store = NotificationStore(context)
        // Twenty-one messages, one over the cap, with timestamps rising with i; message 1 is the
        // one expected to drop.
        for (i in 1..21) {
            store.addMessage(i * 60_000L, "https://bus.example/news?id=$i&lang=zh", "message $i & <more>")
        }

        val reloaded = NotificationStore(context).getMessages()

        assertEquals(20, reloaded.size)
        assertEquals("message 21 & <more>", reloaded.first().content)
        assertEquals("https://bus.example/news?id=21&lang=zh", reloaded.first().link)
        assertEquals("message 2 & <more>", reloaded.last().content)
    }
}
