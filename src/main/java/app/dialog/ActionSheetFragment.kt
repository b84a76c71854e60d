/*
 * Shows a choice dialog whose body is a vertical list of SheetActions. Every setting lives in the
 * arguments Bundle through delegated Bundle extension properties: newInstance writes them, and the
 * overrides read them back when the dialog asks for them. Arguments must therefore be set first,
 * or the sheet has no title, rows or result key. A row click becomes a positive click carrying a
 * Bundle with the clicked id, the payload and any caller extras.
 */
package app.dialog

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.delegates.BooleanBundleDelegate
import app.delegates.BundleDelegate
import app.delegates.ParcelableListBundleDelegate
import app.delegates.StringBundleDelegate
import app.res.IdIds
import app.res.StringIds

class ActionSheetFragment : ChoiceDialogFragment() {

    /**
     * Read through isCloseWhenPositive; when it is false, the row-click handler returns without a
     * positive click.
     */
    private var closeWhenPositive: Boolean = true

    private var Bundle.action by StringBundleDelegate("bundle_key_action")

    private var Bundle.title by StringBundleDelegate("bundle_key_title")

    private var Bundle.actionItems by ParcelableListBundleDelegate<SheetAction>("bundle_key_action_items")

    private var Bundle.cancelText by StringBundleDelegate("bundle_key_cancel_text")

    private var Bundle.extras by BundleDelegate("bundle_key_extras")

    private var Bundle.shouldNotDismissWhenPositiveClick by BooleanBundleDelegate("bundle_key_close_when_click_positive")

    interface ActionCallback {
        fun onResult(result: String?)
    }

    /**
     * The action string given to newInstance serves as the result key.
     */
    override fun getResultKey(): String? {
        return arguments?.action
    }

    override fun getExtraBundle(): Bundle? {
        return arguments
    }

    override fun getNegativeText(): String? {
        return arguments?.cancelText
    }

    override fun getTitleText(): String? {
        return arguments?.title
    }

    override fun getContent(): DialogContent {
        // Missing arguments or a missing list give an empty adapter, so the sheet shows no rows.
        val actions = arguments?.actionItems.orEmpty()
        val adapter = ActionAdapter(actions, object : ActionAdapter.OnActionClickListener {
            override fun onActionClick(actionId: Int, payload: Parcelable?) {
                if (!isCloseWhenPositive) return
                val bundle: Bundle = Bundle().apply {
                    putInt("bundle_key_clicked_action", actionId)
                    putParcelable("bundle_key_clicked_extra", payload)
                }
                // putAll runs after the two clicked keys are written, so an extras entry with the
                // same key replaces them.
                if (arguments?.extras != null) {
                    bundle.putAll(arguments?.extras)
                }
                performPositiveClick(bundle)
            }
        })
        val view = LayoutInflater.from(activity).inflate(StringIds.dialogActionSheet, null)
        val recyclerView = view.findViewById<RecyclerView>(IdIds.actionList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        return DialogContent.CustomView(view)
    }

    override fun keepOpenAfterPositive(): Boolean {
        // Gives false when the arguments or the key are absent.
        return arguments?.shouldNotDismissWhenPositiveClick ?: false
    }

    val isCloseWhenPositive: Boolean
        get() = closeWhenPositive

    companion object {
        fun newInstance(action: String, title: String, actions: ArrayList<SheetAction>,
                        cancelText: String = "", extras: Bundle? = null,
                        closeWhenPositive: Boolean = true): ActionSheetFragment {
            val fragment = ActionSheetFragment()
            val bundle = Bundle()
            // The Bundle extension properties are members of the fragment, so a fragment receiver
            // must be in scope to use them here.
            with(fragment) {
                bundle.action = action
                bundle.title = title
                bundle.cancelText = cancelText
                bundle.actionItems = actions
                // With no extras the key stays absent, and the click handler skips the copy.
                if (extras != null) {
                    bundle.extras = extras
                }
                // keepOpenAfterPositive reads the opposite of closeWhenPositive, which defaults to
                // true, so the sheet closes after a positive click.
                bundle.shouldNotDismissWhenPositiveClick = !closeWhenPositive
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
