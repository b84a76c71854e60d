package app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.extensions.findActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What a Compose screen shows, read from its semantics as a test framework would, and clicks on it. */
object ComposeScreen {

    /** Lets the screen's coroutines, requests and frames run until [done] or the time is up. */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::ownTexts)

    /** Clicks the clickable element that shows [text]. */
    fun click(activity: Activity, text: String) {
        // the innermost one: a dialog's or a list's clickable frame holds the texts of its rows too
        val node = nodes(activity).filter { it.config.contains(SemanticsActions.OnClick) && text in subtreeTexts(it) }
            .minBy { subtreeTexts(it).size }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun find(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        // the activity's window and its dialogs' windows
        @Suppress("UNCHECKED_CAST")
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        find(activity.window.decorView)
        windows.filter { it !== activity.window.decorView && it.context.findActivity() == activity }.forEach(::find)
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun ownTexts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    private fun subtreeTexts(node: SemanticsNode): List<String> = ownTexts(node) + node.children.flatMap(::subtreeTexts)
}
