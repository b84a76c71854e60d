/*
 * Lets the user edit one favorites group: it turns the group's entries into stop edit items,
 * removes stops through a selection dialog, reorders them through the view model, and renames the
 * group through a dialog opened by tapping its name. The group id comes from the arguments that
 * newInstance sets, and every operation stops early when the id is missing. mapItems fills
 * itemsById, which removeItems then uses to turn item ids back into stops. The removal result
 * comes back as a fragment result and goes to the callback that removeItems stored beforehand.
 */
package app.favorites.edit

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.bus.rename.RenameGroupFragment
import app.bus.rename.StopSelectionDialog
import app.delegates.IntBundleDelegate
import app.extensions.getThrowable
import app.extensions.setFragmentResultListener
import app.extensions.showDialogSafely
import app.res.ResourceIds
import app.resources2.DrawableIds
import app.resources3.DimensionUtils
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

class FavoritesGroupFragment : FavoritesEditFragment<FavoriteEditAdapter.StopEditItem>() {
    /**
     * Holds the caller's callback across the dialog round trip; only the latest removeItems call's
     * callback is kept.
     */
    private var pendingCallback: ((Throwable?) -> Unit)? = null

    private var groupName: String? = null
    private val groupIdArgument = IntBundleDelegate("group_id", -1)

    // Reads the group id from the fragment arguments, -1 when absent.
    private val Bundle.groupId: Int by groupIdArgument

    companion object {
        fun newInstance(groupId: Int): FavoritesGroupFragment {
            val fragment = FavoritesGroupFragment()
            val args = Bundle()
            args.putInt("group_id", groupId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupRenameButton()
        // Only a failed rename is handled here; a result without a throwable is ignored.
        childFragmentManager.setFragmentResultListener("dialog_action_rename", this) { bundle ->
            bundle.getThrowable("bundle_rename_group_result")?.let {
                handleError(it)
            }
        }
        // Passes the dialog outcome (null on success) to the stored callback; if removeItems was
        // never called, nothing happens.
        childFragmentManager.setFragmentResultListener("dialog_action_remove", this) { bundle ->
            pendingCallback?.invoke(bundle.getThrowable("bundle_stop_result"))
        }
    }

    // Keeps track of the data as they get mapped.
    private val itemsById = mutableMapOf<Int, Stop?>()

    override fun getTitle(): String = getString(ResourceIds.edit_group_title)

    override fun removeItems(
        items: IntArray,
        callback: (Throwable?) -> Unit,
    ) {
        pendingCallback = callback

        // Without a group id, no dialog opens and the callback gets a PreferenceException right
        // away.
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            callback(PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified))
            return
        }

        // Ids that the last mapItems call did not map are dropped silently, so the dialog may get
        // fewer stops than were selected.
        val stops = items.mapNotNull { itemsById[it] }
        val dialog =
            StopSelectionDialog.newInstance(
                "dialog_action_remove",
                stops,
                groupId,
            )
        dialog.showDialogSafely(childFragmentManager, "fragment_dialog_stop_remove")
    }

    override fun stopItems(
        items: IntArray,
        callback: (Throwable?) -> Unit,
    ) {
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            callback(PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified))
            return
        }

        // A successful reorder reports null to the callback, and a failure reports its exception.
        viewModel.reorderStops(groupId, items) { result ->
            callback(result.exceptionOrNull())
        }
    }

    override fun mapItems(items: List<FavoritesActivity.FavoriteStop>): List<FavoriteEditAdapter.EditItem> {
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            return listOf()
        }

        // Cleared before each rebuild so that stops from earlier data cannot be picked for
        // removal.
        itemsById.clear()
        val models = mutableListOf<FavoriteEditAdapter.EditItem>()

        // Only the first group with a matching id is used; if there is none, the list is empty and
        // the shown name stays as it was.
        val favorite = (items.find { it.group.id == groupId }) ?: return listOf()
        // The position comes from the entry order, so entries [A, B] become items 0 and 1.
        favorite.group.entries.forEachIndexed { index, entry ->
            val stop = entry.stop
            models.add(
                FavoriteEditAdapter.StopEditItem(index, stop.stopId, stop.stopName ?: "", stop),
            )
            itemsById[stop.stopId] = stop
        }

        setGroupName(favorite.group.name ?: "")

        return models
    }

    /**
     * A fixed value that does not depend on the group's current size.
     */
    override val totalCount: Int
        get() = 250

    private fun setGroupName(name: String) {
        binding.tvFavoritesEditName.text = name
        binding.tvFavoritesEditName.requestLayout()
        groupName = name
    }

    private fun setupRenameButton() {
        val r = binding.tvFavoritesEditName
        val drawable =
            ContextCompat.getDrawable(r.context, DrawableIds.ic_edit) ?: return
        // setCompoundDrawables uses the bounds exactly as given, so the icon must be sized to 24dp
        // square first.
        drawable.setBounds(
            0,
            0,
            DimensionUtils.convertDpToPx(24),
            DimensionUtils.convertDpToPx(24),
        )
        r.setCompoundDrawables(null, null, drawable, null)

        r.setOnClickListener {
            val args = RenameGroupFragment.newInstance(
                "dialog_action_rename",
                groupName ?: "",
                arguments?.groupId ?: -1
            )
            args.showDialogSafely(childFragmentManager, "fragment_dialog_group_rename")
        }
    }
}
