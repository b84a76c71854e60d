package app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The texts that the Compose content of an activity shows, in the order of its tree. */
fun composeTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::visit)
    }
    fun find(view: View) {
        if (view is RootForTest) visit(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(activity.window.decorView)
    return texts
}

/** Runs the main looper until the condition holds (work on other threads posts back to it), at most about 20 s. */
fun idleUntil(condition: () -> Boolean) {
    repeat(200) {
        // The clock moves on too, so that Compose's frames run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        if (condition()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out")
}

/** Clicks the clickable Compose element that holds the given text, as a tap on it would. */
fun clickText(activity: Activity, text: String) {
    fun holds(node: SemanticsNode): Boolean =
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || node.children.any(::holds)
    fun click(node: SemanticsNode): Boolean {
        if (node.children.any(::click)) return true
        val onClick = node.config.getOrNull(SemanticsActions.OnClick) ?: return false
        if (!holds(node)) return false
        onClick.action?.invoke()
        return true
    }
    fun find(view: View): Boolean =
        (view is RootForTest && click(view.semanticsOwner.unmergedRootSemanticsNode)) ||
            (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
    if (!find(activity.window.decorView)) throw AssertionError("no clickable \"$text\"")
    ShadowLooper.idleMainLooper()
}

/** Starts the app from its launcher, taps the icon-wall tile at the given row and column, and returns what it starts. */
fun startFromTile(row: Int, column: Int): Intent {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    ShadowLooper.idleMainLooper()
    val wall = main.findViewById<ViewGroup>(R.id.dashboard_icon_wall)
    (wall.getChildAt(row) as ViewGroup).getChildAt(column).performClick()
    return shadowOf(main).nextStartedActivity
}

/** The clickable view around the view that shows [label] (a tile, a list row, a button), or null. */
fun viewWithText(view: View, label: String): View? = when {
    view is TextView && view.text.toString() == label -> generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable } ?: view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), label) }
    else -> null
}

/** The window of the dialog that [activity] shows under [tag], once it shows [text]. */
fun dialogWindow(activity: FragmentActivity, tag: String, text: String): View {
    var window: View? = null
    idleUntil {
        window = (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.window?.decorView
        window?.let { viewWithText(it, text) } != null
    }
    return window!!
}
