/*
 * Shows a GenericDialogFragment built with only a title and a positive text over a plain activity.
 * It then checks the title, the button text and the hidden negative button in the resulting
 * dialog.
 */
package app.dialog

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.res.DrawableIds
import app.res.IdIds
import app.res.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GenericDialogFragmentTest {

    @Test
    fun showsItsLayoutWithTheViewsItLooksUp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The title comes from the app's resources, and the first assertion below pins its value.
        val title = activity.getString(ResourceIds.re_login_title)

        GenericDialogFragment.Builder(DrawableIds.actionIconCenter)
            .setTitle(title)
            .setPositiveText("OK")
            .build()
            .show(activity.supportFragmentManager, "dialog")
        // The fragment transaction from show is committed asynchronously, so idling the main
        // looper lets the dialog exist before the lookup.
        ShadowLooper.idleMainLooper()

        // Found under the same tag that was passed to show.
        val fragment = activity.supportFragmentManager.findFragmentByTag("dialog") as GenericDialogFragment
        val dialog = fragment.requireDialog()
        // Pins the resource's text, so a changed string fails here rather than in the view checks.
        assertEquals("Sign in again", title)
        assertEquals(title, dialog.findViewById<TextView>(IdIds.dialogTitle).text.toString())
        assertEquals("OK", dialog.findViewById<Button>(IdIds.dialogPositiveButton).text.toString())
        // Without a negative text the Builder leaves no negative button.
        assertEquals(View.GONE, dialog.findViewById<Button>(IdIds.dialogNegativeButton).visibility)
    }
}
