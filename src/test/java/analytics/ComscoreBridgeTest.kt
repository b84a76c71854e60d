/*
 * A Robolectric test against a local test server that sets a fixed Android ID and the US locale.
 * It checks ComscoreBridge's consentValue before and after a consent choice. The first
 * fetchConsentRecord finds no choice and the value is empty. The test then requests the consent
 * page and posts an opt-in form for that page's subject straight to the server's consent/trap
 * endpoint. It fetches the record again and expects "1".
 */
package analytics

import android.app.Application
import android.net.Uri
import android.provider.Settings
import app.TestEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import privacy.ConsentManager
import privacy.ResultCallback2
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComscoreBridgeTest {

    @Test
    fun theConsentLabelOfTheAnalyticsSdkFollowsTheChoiceMadeAtTheConsentServer() {
        val server = TestEnvironment.startServer()
        val app = RuntimeEnvironment.getApplication()
        TestEnvironment.setUp(app)
        // The Android ID is set before the consent manager is obtained, so the device identity is
        // the same in every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e0c2d9a7b3e41")
        // the consent server's jurisdiction follows the device locale: US, where the sale of data is opted into
        Locale.setDefault(Locale.US)
        val consent = ConsentManager.getInstanceChecked(app)
        // as OathAnalytics.initialize builds it
        val bridge = ComscoreBridge(app)

        // as PrivacyConsentRefreshWorker: the device has not chosen yet, so no consent is given
        assertTrue(consent.fetchConsentRecord(null))
        assertEquals("", bridge.consentValue)

        // the consent page that the app opens (TrapHelper: requestConsent), where the user allows
        val page = LinkedBlockingQueue<Any>()
        // The callback may run on another thread, so its result comes back through a blocking
        // queue. A null page or an error is queued too, so the check below fails instead of the
        // poll waiting out its 10 seconds.
        consent.requestConsent(null, emptyMap(), object : ResultCallback2 {
            override fun onSuccess(response: Uri?) { page.put(response ?: "no page") }
            override fun onError(throwable: Exception) { page.put(throwable) }
        })
        val uri = page.poll(10, TimeUnit.SECONDS)
        assertTrue("consent page: $uri", uri is Uri)
        // getQueryParameter returns the subject decoded, so it is URL-encoded again for the form
        // body.
        val form = "subject=" + URLEncoder.encode((uri as Uri).getQueryParameter("subject"), "UTF-8") +
            "&sellPersonalInformation=optedIn"
        val choice = URL(server + "consent/trap").openConnection() as HttpURLConnection
        choice.requestMethod = "POST"
        choice.doOutput = true
        choice.outputStream.use { it.write(form.toByteArray()) }
        // Reading responseCode sends the request and waits for the answer; 200 means the server
        // accepted the choice.
        assertEquals(200, choice.responseCode)

        // The same bridge is read after the second fetch, so the change from an empty value to "1"
        // shows that it follows the consent record.
        assertTrue(consent.fetchConsentRecord(null))
        assertEquals("1", bridge.consentValue)
    }
}
