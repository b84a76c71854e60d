/*
 * Confirms and performs removal of the favorite groups whose ids newInstance stores in the
 * arguments. On confirmation it passes the ids to the activity-scoped FavoritesViewModel and locks
 * the dialog until the view model's callback runs. Every outcome reaches performPositiveClick as a
 * bundle from createErrorBundle, either holding the removal error or reporting missing ids.
 */
package app.bus.rename

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import app.delegates.IntArrayBundleDelegate
import app.delegates.StringBundleDelegate
import app.dialog.ChoiceDialogFragment
import app.extensions.createErrorBundle
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

/**
 * Confirmation dialog for the favorite groups passed in its arguments; the outcome is
 * delivered under "bundle_group_result".
 */
class FavoritesGroupDialog : ChoiceDialogFragment() {
    /**
     * Read by getResultKey, so the result key comes from whoever called newInstance.
     */
    private var Bundle.dialogAction by StringBundleDelegate("bundle.key.dialog.action")

    private var Bundle.groupIds by IntArrayBundleDelegate("bundle.key.group.id")

    /**
     * Scoped to the activity, so this dialog shares one FavoritesViewModel with the host activity
     * and its other fragments.
     */
    private val viewModel by activityViewModels<FavoritesViewModel>()

    override fun getResultKey(): String? = arguments?.dialogAction

    override fun getNegativeText(): String? = context?.getString(ResourceIds.groupDialogNegative)

    override fun getPositiveText(): String? = context?.getString(ResourceIds.dialogPositive)

    override fun getTitleText(): String? = context?.getString(ResourceIds.groupDialogTitle)

    override fun getContent(): DialogContent.MessageContent? = context?.getString(ResourceIds.groupDialogMessage)?.let { DialogContent.MessageContent(it) }

    override fun confirmSelection() {
        val ids = arguments?.groupIds
        // A missing or empty array never reaches the view model and is reported as an Unspecified
        // PreferenceException.
        if (ids != null && ids.isNotEmpty()) {
            // Locked before removal starts so the dialog cannot be dismissed or confirmed again
            // mid-call, then unlocked in the callback before the result goes out.
            setCancelableAndEnabled(false)
            viewModel.removeGroups(ids) {
                setCancelableAndEnabled(true)
                // exceptionOrNull is null on success, so the bundle carries an error only when
                // removal failed.
                performPositiveClick(createErrorBundle("bundle_group_result", it.exceptionOrNull()))
            }
        } else {
            performPositiveClick(createErrorBundle("bundle_group_result", PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified)))
        }
    }

    companion object {
        fun newInstance(dialogAction: String, groupIds: IntArray) =
            FavoritesGroupDialog().apply {
                arguments =
                    Bundle().also {
                        it.dialogAction = dialogAction
                        it.groupIds = groupIds
                    }
            }
    }
}
