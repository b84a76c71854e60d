/*
 * Confirms and performs removal of the given stops from one favorite group, with the group id,
 * stops and result key stored by newInstance in the arguments. confirmSelection checks the group
 * id first and returns early if it is absent, then checks the stop list. Only with both present
 * does it call the activity-scoped FavoritesViewModel, locking the dialog until the callback runs.
 * Every path ends in performPositiveClick with a bundle from createErrorBundle.
 */
package app.bus.rename

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import app.delegates.IntBundleDelegate
import app.delegates.ParcelableListBundleDelegate
import app.delegates.StringBundleDelegate
import app.dialog.ChoiceDialogFragment
import app.extensions.createErrorBundle
import app.res.ResourceIds
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

/**
 * Confirmation dialog for the stops of a favorite group passed in its arguments; the outcome is
 * delivered under "bundle_stop_result".
 */
class StopSelectionDialog : ChoiceDialogFragment() {
    private var Bundle.dialogAction by StringBundleDelegate("bundle.key.dialog.action")

    private var Bundle.groupId by IntBundleDelegate("bundle.key.group.id")

    private var Bundle.stopList by ParcelableListBundleDelegate<Stop>("bundle.key.stops")

    private val viewModel by activityViewModels<FavoritesViewModel>()

    override fun getResultKey(): String? = arguments?.dialogAction

    override fun getNegativeText(): String? = context?.getString(ResourceIds.stopDialogNegative)

    override fun getPositiveText(): String? = context?.getString(ResourceIds.dialogPositive)

    override fun getTitleText(): String? = context?.getString(ResourceIds.stopDialogTitle)

    override fun getContent(): DialogContent.MessageContent? = context?.getString(ResourceIds.stopDialogMessage)?.let { DialogContent.MessageContent(it) }

    override fun confirmSelection() {
        // The elvis branch runs at least when arguments is null and returns before the stop list
        // is read.
        val groupId = arguments?.groupId ?: run {
            performPositiveClick(createErrorBundle("bundle_stop_result", PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified)))
            return
        }
        val items = arguments?.stopList
        // A missing or empty list never reaches the view model and is reported as an Unspecified
        // PreferenceException.
        if (items != null && items.isNotEmpty()) {
            setCancelableAndEnabled(false)
            // Locked just before this call and unlocked in its callback; a null exceptionOrNull
            // marks success.
            viewModel.removeStops(items.toList(), groupId) {
                setCancelableAndEnabled(true)
                performPositiveClick(createErrorBundle("bundle_stop_result", it.exceptionOrNull()))
            }
        } else {
            performPositiveClick(createErrorBundle("bundle_stop_result", PreferenceException("Internal Error: No item list", ErrorCode.Unspecified)))
        }
    }

    companion object {
        fun newInstance(dialogAction: String, stopList: List<Stop>, groupId: Int) =
            StopSelectionDialog().apply {
                arguments =
                    Bundle().also {
                        it.dialogAction = dialogAction
                        // Copying into a new ArrayList keeps later changes to the caller's list
                        // out of the list assigned here.
                        it.stopList = ArrayList(stopList)
                        it.groupId = groupId
                    }
            }
    }
}
