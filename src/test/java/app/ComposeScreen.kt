package app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import app.extensions.findActivity
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * What the Compose screens of every open window show (their texts and content descriptions), and
 * clicks on them, through the semantics tree that accessibility services read.
 */
object ComposeScreen {

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        return (views as List<*>).filterIsInstance<View>()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun nodes(): List<SemanticsNode> =
        windows().flatMap(::composeRoots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the nearest clickable node that holds, or is around, the text [text] (else one containing it). */
    fun click(text: String) {
        val all = nodes()
        var node: SemanticsNode? = all.firstOrNull { n -> text in n.texts() } ?: all.first { n -> n.texts().any { it.contains(text) } }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "nothing clickable around \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Runs the main looper by a frame's worth of time. */
    fun idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    /** Lets frames and background work run until [condition] holds, for at most twenty seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${texts()}" }
            idle()
            Thread.sleep(20)
        }
    }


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

    /** What the screen shows once drawn: Robolectric draws no frame, and Compose lays out new rows when it draws. */
    fun drawnTexts(activity: Activity): List<String> {
        val root = activity.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        return texts(activity)
    }

    /** The texts in the text fields of the activity's screen. */
    fun fieldTexts(activity: Activity): List<String> =
        nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Clicks the clickable element that shows [text]. */
    fun click(activity: Activity, text: String) = press(activity, text, SemanticsActions.OnClick)

    /** Long-clicks the element that shows [text]. */
    fun longClick(activity: Activity, text: String) = press(activity, text, SemanticsActions.OnLongClick)

    private fun press(activity: Activity, text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        // the innermost one: a dialog's or a list's clickable frame holds the texts of its rows too
        val node = nodes(activity).filter { it.config.contains(action) && text in subtreeTexts(it) }
            .minBy { subtreeTexts(it).size }
        node.config[action].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** Types [text] into the text field of the activity's screen or dialogs that is labelled [label]. */
    fun type(activity: Activity, label: String, text: String) {
        val node = nodes(activity).filter { it.config.contains(SemanticsActions.SetText) && label in subtreeTexts(it) }
            .minBy { subtreeTexts(it).size }
        node.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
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
