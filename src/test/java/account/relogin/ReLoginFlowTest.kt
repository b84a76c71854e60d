/*
 * A Robolectric test that starts the account process and signs in on an AppCompatActivity with a
 * Material Components theme. It asks ReLoginFlow for a re-login and passes the flow's account
 * status to startReLoginFlow. It then checks that an AlertDialog shows the re-login message, and
 * that its positive button starts PhoenixActivity.
 */
package account.relogin

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReLoginFlowTest {

    @Test
    fun aRejectedSessionBringsTheReLoginPromptWhoseConfirmSignsInAgain() {
        val app = RuntimeEnvironment.getApplication()
        PhoenixAccountManagerTest.startProcess(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light) }.setup().get()
        PhoenixAccountManagerTest.signIn(activity, "rider")

        // as the view models do when the server rejects the account (an auth-fail PreferenceException)
        val flow = ReLoginFlow()
        flow.requestReLogin()
        // accountStatus.value is read after requestReLogin, so the status handed over is the one
        // that call left.
        activity.startReLoginFlow(flow.accountStatus.value, flow) {}

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(ResourceIds.re_login_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs any work the click posted there, before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity is the intent that Robolectric recorded when this activity called
        // startActivity.
        assertEquals(PhoenixActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
