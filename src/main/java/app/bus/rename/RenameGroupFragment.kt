/*
 * Shows a dialog for renaming a favorites group and reports the outcome under the result key
 * passed in at creation. newInstance stores the result key, current name and group id in the
 * arguments, which the extension-property delegates later read back. getContent inflates an input
 * prefilled with the current name and turns the positive button on or off as the text becomes
 * valid or invalid. confirmSelection sends the valid name to the activity-scoped view model and
 * passes the outcome to performPositiveClick as an error bundle. Because input is lateinit,
 * getContent must run before getExtraBundle or confirmSelection.
 */
package app.bus.rename

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.activityViewModels
import app.dialog.ChoiceDialogFragment
import app.delegates.IntBundleDelegate
import app.delegates.StringBundleDelegate
import app.extensions.createErrorBundle
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.ui.BusInputLayout
import resources.R

class RenameGroupFragment() : ChoiceDialogFragment() {

    companion object {

        /**
         * Writes through the same delegates that later read these values, so the key strings stay
         * matched on both sides.
         */
        fun newInstance(dialogAction: String, groupName: String, groupId: Int): RenameGroupFragment =
            RenameGroupFragment().apply {
                val bundle = Bundle()
                bundle.dialogAction = dialogAction
                bundle.groupName = groupName
                bundle.groupId = groupId
                arguments = bundle
            }
    }

    /**
     * Scoped to the host activity, so the rename acts on the favorites state that the activity and
     * its other screens share.
     */
    private val viewModel: FavoritesViewModel by activityViewModels()
    private lateinit var input: BusInputLayout
    private var Bundle.dialogAction: String by StringBundleDelegate("bundle_key_dialog_action")
    private var Bundle.groupName: String by StringBundleDelegate("bundle_key_group_name")
    private var Bundle.groupId: Int by IntBundleDelegate("bundle_key_group_id")

    override fun getResultKey(): String? {
        return arguments?.dialogAction
    }

    override fun getExtraBundle(): Bundle {
        return Bundle().apply {
            // Reuses the argument key, but the value is the edited text rather than the original
            // name.
            putString("bundle_key_group_name", input.text)
            arguments?.let { putInt("bundle_key_group_id", it.groupId) }
        }
    }

    override fun getTitleText(): String? {
        return context?.getString(R.string.mfa_mini_app_rename_group)
    }

    override fun getPositiveText(): String? {
        return context?.getString(R.string.mfa_mini_app_menu_accept)
    }

    @SuppressLint("InflateParams")
    override fun getContent(): DialogContent {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.fragment_rename_group, null)
        input = view.findViewById<BusInputLayout>(R.id.rename_group_input_layout)
            .apply {
                text = arguments?.groupName ?: ""
                // Rechecks validity after each text change, so the positive button always reflects
                // the current input.
                addOnTextChangedListener {
                    if (input.isValid()) {
                        setPositiveEnabled(true)
                    } else {
                        setPositiveEnabled(false)
                    }
                }
            }
        return DialogContent.CustomView(view)
    }

    override fun confirmSelection() {
        arguments?.let {
            val groupId = it.groupId
            val groupName = input.text
            if (input.isValid()) {
                // Locks the dialog while the rename is pending, and the callback unlocks it before
                // reporting the result.
                setCancelableAndEnabled(false)
                viewModel.renameGroup(groupId, groupName) { result ->
                    setCancelableAndEnabled(true)
                    // exceptionOrNull is null when the rename succeeded, so success and failure go
                    // through the same path.
                    performPositiveClick(
                        createErrorBundle("bundle_rename_group_result", result.exceptionOrNull())
                    )
                }
            } else {
                // Invalid input closes with a plain positive click that carries no result bundle.
                performPositiveClick()
            }
        } ?: performPositiveClick(
            createErrorBundle(
                "bundle_rename_group_result",
                PreferenceException(
                    "Internal Error: No group Id",
                    ErrorCode.Unspecified
                )
            )
        )
    }

    override fun getNegativeText(): Nothing? = null
}
