/*
 * Drives the account layer's sign-in and sign-out against the server TestEnvironment sets up, then
 * checks the device accounts and cookies left behind. startProcess runs before each test and is
 * also called by other test classes. It clears the static instance fields of AuthManagerImpl and
 * PhoenixAccountManager, so the next getInstance binds to the current application. signIn follows
 * the chain of screens: loginFrom starts PhoenixActivity, which starts AuthActivity for a result.
 * AuthActivity names the authorize page, whose form browserSignIn posts. The redirect returns
 * through PhoenixRedirectUriReceiverActivity to AuthActivity, whose result is handed to
 * PhoenixActivity.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.TestEnvironment
import com.quatador.mobile.platform.phoenix.core.AuthActivity
import com.quatador.mobile.platform.phoenix.core.AuthManagerImpl
import com.quatador.mobile.platform.phoenix.core.AutoSignInManager
import com.quatador.mobile.platform.phoenix.core.PhoenixRedirectUriReceiverActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoenixAccountManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startProcess(app)
    }

    @Test
    fun signingInThroughTheServerLeavesAnActiveAccountAndItsCookies() {
        signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), "rider")

        assertEquals(listOf("rider"), AccountManager.get(app).accounts.map { it.name })
        assertTrue(PhoenixAccountManager.getInstance(app).isLoggedIn(app))
        val header = CookieStoreProvider.getCookieHeader()
        // The header is the failure message; the regex asks for a cookie named T whose value
        // starts with z= and is followed by a semicolon.
        assertTrue(header, Regex("(^|;)T=z=[^;]+;").containsMatchIn(header))
    }

    @Test
    fun signingOutLeavesNoActiveAccountNorItsCookies() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        signIn(activity, "rider")

        PhoenixAccountManager.getInstance(app).endSignIn(activity)

        assertNull(PhoenixAccountManager.getInstance(app).getActiveAccount(app))
        val header = CookieStoreProvider.getCookieHeader()
        assertFalse(header, Regex("(^|;)[YT]=").containsMatchIn(header))
    }

    @Test
    fun aSignInPromptLeftPendingForAnAccountNoLongerOnTheDeviceShowsNothingAndTheScreenRuns() {
        // Built first, so the manager belongs to this test's application before the stored user
        // name and the pending flag are set.
        AuthManagerImpl.getInstance(app)
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("username", "removed").commit()
        // A shared flag; the finally clears it so later tests do not see a pending prompt.
        AutoSignInManager.promptPending.set(true)
        try {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // No fragment was added, so no prompt was shown after the main looper ran.
            assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        } finally {
            AutoSignInManager.promptPending.set(false)
        }
    }

    companion object {
        /**
         * What a new process of the app has: the settings, the manifest's version, and the SDK's and the account
         * layer's managers not yet made (they keep the first application they are given, which is each test's own).
         */
        fun startProcess(app: Application) {
            TestEnvironment.setUp(app)
            // the version that the Android build writes into the manifest
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
            for (type in listOf(AuthManagerImpl::class.java, PhoenixAccountManager::class.java)) {
                // The fields are static and set with a null receiver; a renamed field makes
                // getDeclaredField throw.
                type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
        }

        /**
         * Signs in as the app does (PhoenixActivity, AuthActivity), with the authorize page filled in and sent as a
         * browser would, and its redirect handed to the redirect receiver.
         */
        fun signIn(host: Activity, user: String) {
            PhoenixAccountManager.getInstance(host).loginFrom(host)
            val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            // Kept so the result can be delivered for this same request at the end.
            val signIn = shadowOf(phoenix.get()).nextStartedActivityForResult.intent
            val auth = Robolectric.buildActivity(AuthActivity::class.java, signIn).setup()
            val page = shadowOf(auth.get()).nextStartedActivity
                .getStringExtra("com.quatador.mobile.platform.phoenix.core.AuthWebViewActivity.url")!!

            // The receiver is only created, and its start of the forwarding intent is then read
            // from its shadow.
            val receiver = Robolectric.buildActivity(PhoenixRedirectUriReceiverActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(page, user)))).create().get()
            // Delivers the redirect to the AuthActivity already running, as a new intent.
            auth.newIntent(shadowOf(receiver).nextStartedActivity)
            val deadline = System.currentTimeMillis() + 20_000
            // Polls for up to twenty seconds until AuthActivity finishes; if it never does, the
            // result-code check below fails.
            while (!auth.get().isFinishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val result = shadowOf(auth.get())
            assertEquals(Activity.RESULT_OK, result.resultCode)
            shadowOf(phoenix.get()).receiveResult(signIn, result.resultCode, result.resultIntent)
            // Clears the host's queue so a caller's next nextStartedActivity sees only later
            // starts, as MainScreenLinksTest's account test expects.
            shadowOf(host).clearNextStartedActivities()
        }

        /** The authorize page's form with the user name typed in, sent; the redirect it answers with. */
        private fun browserSignIn(page: String, user: String): String {
            val html = URL(page).readText()
            // Matches only hidden inputs written with type before name and value in double quotes;
            // the user name is appended last.
            val fields = Regex("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").findAll(html)
                .map { it.groupValues[1] to unescape(it.groupValues[2]) }.toList() + ("username" to user)
            val form = fields.joinToString("&") { (k, v) -> URLEncoder.encode(unescape(k), "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
            val post = URL(URL(page), "/oauth2/authorize").openConnection() as HttpURLConnection
            // Redirects are not followed, so the 302 and its Location header can be read.
            post.instanceFollowRedirects = false
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            post.outputStream.use { it.write(form.toByteArray()) }
            assertEquals(302, post.responseCode)
            return post.getHeaderField("Location")
        }

        /**
         * &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
         */
        private fun unescape(s: String) =
            s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&")
    }
}
