package app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** What the Compose screens under a view show: their semantics nodes (tests have no Compose test library). */
object ComposeTree {

    fun nodes(root: View): List<SemanticsNode> {
        val found = ArrayList<SemanticsNode>()
        fun visit(node: SemanticsNode) {
            found.add(node)
            node.children.forEach(::visit)
        }
        fun walk(view: View) {
            if (view is ViewRootForTest) visit(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        return found
    }

    fun texts(root: View): List<String> =
        nodes(root).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The height that the node showing the text is laid out with on the screen (0: not seen). */
    fun height(root: View, text: String): Int = nodes(root)
        .filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        .maxOfOrNull { it.boundsInWindow.height.toInt() } ?: 0

    /** Clicks the clickable node that holds (or is the parent of) the text. */
    fun click(root: View, text: String) {
        val node = nodes(root).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                (listOf(node) + node.children).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
