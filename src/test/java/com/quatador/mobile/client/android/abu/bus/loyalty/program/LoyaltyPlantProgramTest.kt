/*
 * Drives the loyalty programme screen end to end under Robolectric. A link intent goes through
 * SplashActivity and MainActivity, and each one's next started activity is fed to the next, until
 * LoyaltyPlantProgramActivity is built. The screen is read through the Compose semantics tree of
 * the first ViewRootForTest under its window, and waitFor polls that tree until a predicate on its
 * texts holds. The membership API is also queried directly over HTTP with the signed-in account's
 * cookies, so the screen's figures can be checked against the server's own. setUp must run the
 * startup provider and the account process before any screen is opened.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import app.TestEnvironment
import app.activity.AppPreferences
import app.res.R
import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import loyalty.reminder.ReminderScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The plant-a-tree programme, opened by its link through the launcher and the main screen, against the membership stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyPlantProgramTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric built
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * ReminderTest and ReminderCapTest call servers, startUp, openProgramme and related helpers
     * from here, so this companion is shared beyond this class.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }

        /** What the system runs before the application, and Robolectric leaves out: the androidx.startup provider (WorkManager). */
        fun startUp(app: Application) {
            // The authority must match the one androidx.startup's provider declares in the
            // manifest: the package name followed by .androidx-startup.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        }

        /** The link (a reminder's, a web page's) handed to the launcher, which the main screen hands on to the programme. */
        fun openProgramme(link: Intent): ActivityController<LoyaltyPlantProgramActivity> {
            // setup() takes the splash through create, start and resume, so it has already
            // forwarded the link when nextStartedActivity is read.
            val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
            // The main screen is built from exactly the intent the splash started, so the link's
            // data reaches it unchanged.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            val next = shadowOf(main).nextStartedActivity
            // Fails here if the main screen started any other activity, or none, instead of with a
            // null later on.
            assertEquals(LoyaltyPlantProgramActivity::class.java.name, next.component?.className)
            // Returns the controller rather than the activity, so tests can pause and resume the
            // screen to make it load again.
            return Robolectric.buildActivity(LoyaltyPlantProgramActivity::class.java, next).setup()
        }

        // Finds the first Compose root in a depth-first walk of the views and reads its merged
        // tree. In that tree a button's label sits on the same node as its click action, which
        // button relies on.
        private fun nodes(activity: Activity): List<SemanticsNode> {
            fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
            // The !! fails the test if the screen has no Compose content yet.
            return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        }

        // Returns null for nodes without text, which mapNotNull and button then skip. A merged
        // node with several texts yields one space-separated string, so an exact match only
        // succeeds when the node holds that one text.
        private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")

        /** What the screen shows once [done] holds for its texts (the requests run off the main thread). */
        fun waitFor(activity: Activity, done: (List<String>) -> Boolean): List<String> {
            // This is wall-clock time, because the requests finish on other threads whatever the
            // looper's clock says.
            val deadline = System.currentTimeMillis() + 20_000
            var texts = emptyList<String>()
            while (System.currentTimeMillis() < deadline) {
                // Moves the main looper's clock on by 20 ms and runs the posted work and frames
                // due in that span. The real sleep below then gives the background requests time
                // to finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                texts = nodes(activity).mapNotNull { it.text() }
                if (done(texts)) return texts
                Thread.sleep(20)
            }
            // The last texts seen go into the message, to show what the screen was stuck on.
            throw AssertionError("not shown: $texts")
        }

        // first throws if no node's text equals the label exactly. The node found is the merged,
        // clickable one.
        private fun button(activity: Activity, label: String) = nodes(activity).first { it.text() == label }
    }

    @Before
    fun setUp() {
        // Runs before every test, since Robolectric makes a fresh application for each. It also
        // runs before the account process starts.
        startUp(app)
        PhoenixAccountManagerTest.startProcess(app)
    }

    /**
     * The URI comes from the activity's own buildUri, so the test follows whatever link format the
     * screen accepts. The intent names no component, so the splash has to route it.
     */
    private fun link() = Intent(Intent.ACTION_VIEW, Uri.parse(LoyaltyPlantProgramActivity.buildUri(app, null)))

    /** A GET of the membership API as the signed-in app sends it (the account's cookies). */
    private fun membership(path: String) = JSONObject((URL(System.getProperty("bus.server") + "api/membership/v2/" + path)
        .openConnection() as HttpURLConnection).apply { setRequestProperty("Cookie", CookieStoreProvider.getCookieHeader()) }
        .inputStream.reader().readText())

    /** The terms page opened in the browser, and its form sent. */
    private fun agree(page: String) {
        // Scrapes the value of the hidden form field named t from the page's HTML. The !! fails
        // the test if the page has no such field.
        val link = Regex("name=\"t\" value=\"([^\"]+)\"").find(URL(page).readText())!!.groupValues[1]
        // Resolved against the page's URL, so the POST goes to the same host and port that served
        // the page.
        val post = URL(URL(page), "/api/membership/v2/tos/agree").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write("t=$link".toByteArray()) }
        // Any status other than 200 fails the test here.
        assertEquals(200, post.responseCode)
    }

    @Test
    fun aSignedInRiderAgreesToTheTermsAndTheCheckInWatersTheTree() {
        // Signs in on a throwaway Activity before the programme opens, so the first load already
        // carries the account's cookies.
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), "planter")
        val programme = openProgramme(link())
        val screen = programme.get()

        // terms not accepted: the terms, and no tree yet
        val terms = waitFor(screen) { app.getString(R.string.loyalty_program_terms) in it }
        // No "n/m" progress text may be shown yet, since the tree appears only after the terms are
        // accepted.
        assertFalse(terms.any { Regex("\\d+/\\d+").matches(it) })
        // Invokes the merged node's click action directly, because Robolectric sends no touch
        // events to Compose.
        button(screen, app.getString(R.string.loyalty_program_terms_button)).config[SemanticsActions.OnClick].action!!()
        // The terms open as an ACTION_VIEW intent, which Robolectric only records, so the test
        // plays the browser's part itself.
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The agreement is made on the server directly, so the app can learn of it only by asking
        // again.
        agree(page.dataString!!)
        // The test relies on the screen fetching its state again on resume.
        programme.pause().resume()

        // The tree's total is read from the server, so the shown text is checked against the
        // server's figure rather than a fixed number.
        val total = membership("badge/systemTotal?appId=YOUR_APP_ID&tag=tree").getInt("systemTotal")
        // A "0/n" text means the tree is shown and has not been watered yet.
        val shown = waitFor(screen) { texts -> texts.any { Regex("0/\\d+").matches(it) } }
        assertTrue(shown.toString(), app.getString(R.string.loyalty_program_total, total) in shown)
        button(screen, app.getString(R.string.loyalty_program_water)).config[SemanticsActions.OnClick].action!!()

        // the stand-in has the shown tree watered once, and the screen its new progress; today's check-in is done
        val watered = waitFor(screen) { texts -> texts.any { Regex("1/\\d+").matches(it) } }
        // The same challenge set is fetched after watering, so the challenge the tap watered is
        // the one executed once.
        val challenges = membership("challengeSet/checkin_bus?appId=YOUR_APP_ID&includeProgress=true&badgeDetail=true&challengeTags=default,default-plant")
            .getJSONArray("challenges")
        // single fails if no challenge, or more than one, shows one execution.
        val tree = (0 until challenges.length()).map { challenges.getJSONObject(it) }.single { it.getInt("currentExecutionTimes") == 1 }
        assertTrue(watered.toString(), tree.getString("name") in watered && "1/${tree.getInt("maxExecutionTimes")}" in watered)
        assertTrue(app.getString(R.string.loyalty_program_stats, 1, 0) in watered)
        // Waited for separately, because the watered-today text can appear after the progress
        // update.
        assertTrue(app.getString(R.string.loyalty_program_watered_today) in waitFor(screen) { app.getString(R.string.loyalty_program_watered_today) in it })
        // The Disabled property shows the water button can no longer be used today.
        assertTrue(button(screen, app.getString(R.string.loyalty_program_water)).config.contains(SemanticsProperties.Disabled))
        // the check-in reminder takes the join reminder's place
        assertTrue(AppPreferences.hasUserDoCheckIn)
        // Exactly one check-in work item may be scheduled after the check-in.
        assertEquals(1, ReminderScheduler.scheduler.getCheckInWorkInfo(app).size)
    }

    @Test
    fun aSignedOutRiderIsAskedToSignInAndARefusedAccountSeesWhy() {
        val programme = openProgramme(link())
        // Signed out, the screen must offer the sign-in text.
        waitFor(programme.get()) { app.getString(R.string.loyalty_program_sign_in) in it }

        // the stand-in answers 403 for the data set's forbidden account
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), "blocked")
        // Resuming makes the screen load again, now with the blocked account.
        programme.pause().resume()
        waitFor(programme.get()) { app.getString(R.string.loyalty_program_forbidden) in it }
    }
}
