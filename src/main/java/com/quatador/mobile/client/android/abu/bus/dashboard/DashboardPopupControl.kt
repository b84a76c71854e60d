/*
 * Decides whether a dashboard dialog may be shown, based on the priorities of dialogs it has
 * already shown. Each accepted dialog is handed to the PopupHost under a fresh random tag, and
 * that tag is pushed on a stack with its priority. Before each decision, getHighestPriority asks
 * the host which tags are still present and pops gone ones from the top, so the top entry's
 * priority is the bar a new dialog must reach.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.os.Bundle
import android.util.Log
import app.dialog.ChoiceDialogFragment
import app.extensions.peekOrNull
import app.extensions.popOrNull
import java.util.Stack
import java.util.UUID

class DashboardPopupControl(private val delegate: PopupHost) {
    private val tagStack: Stack<FragmentTag> = Stack()

    data class FragmentTag(
        val tag: String,
        val priority: Int,
    )

    /**
     * Priorities run upward; a higher number outranks lower ones when dialogs compete.
     */
    enum class DialogTag(val priority: Int) {
        Promotion(0),
        Notification(priority = 1),
        ValidateAccount(priority = 2),
        ForceUpgrade(priority = 3),
        BlockUser(priority = 4),
    }

    interface PopupHost {
        fun showFragment(
            dialogFragment: ChoiceDialogFragment,
            tag: String,
            onShow: ((Bundle) -> Unit)?,
            onDismiss: ((Bundle) -> Unit)?,
        )

        fun hasDialog(name: String): Boolean
    }

    // Drops tags whose dialogs are gone, then returns the priority of the top remaining one.
    private fun getHighestPriority(): Int {
        do {
            val tag = tagStack.peekOrNull()?.also { Log.e("DashboardPopupControl", "find tag ${it.tag}") }
            // An empty stack gives a null tag, which counts as not gone and ends the loop.
            val isTagGone = tag?.let { !delegate.hasDialog(it.tag) } ?: false
            if (isTagGone) {
                tagStack.popOrNull()
            } else {
                break
            }
        } while (true)
        // With nothing left on the stack, Int.MIN_VALUE lets any priority through.
        return tagStack.peekOrNull()?.priority ?: Int.MIN_VALUE
    }

    fun showDialog(
        dialogFragment: ChoiceDialogFragment,
        dialogTag: DialogTag,
        onShow: ((Bundle) -> Unit)?,
        onDismiss: ((Bundle) -> Unit)?,
        onComplete: (() -> Unit)?,
    ) {
        // Equal priority is accepted, so a second dialog of the same kind can stack on the first.
        // Example: while ForceUpgrade (3) is up, Notification (1) is rejected and BlockUser (4) is
        // shown.
        if (dialogTag.priority >= getHighestPriority()) {
            val tag = UUID.randomUUID().toString()
            Log.d("DashboardPopupControl", "showDialog accept $dialogTag")
            delegate.showFragment(dialogFragment, tag, onShow, onDismiss)
            onComplete?.invoke()
            tagStack.push(FragmentTag(tag, dialogTag.priority))
        } else {
            Log.d("DashboardPopupControl", "showDialog reject $dialogTag")
        }
    }

    companion object
}
