/*
 * Group edit screen built on FavoritesEditFragment. It turns favorite entries into group edit
 * items, caps the count at 50, and routes delete and reorder requests to the view model's group
 * operations, passing any failure to the caller. Removal can also go through a dialog, whose
 * result comes back through a child fragment result listener.
 */
package app.favorites.edit

import android.os.Bundle
import android.view.View
import app.R
import app.bus.rename.FavoritesGroupDialog
import app.extensions.getThrowable
import app.extensions.setFragmentResultListener
import app.extensions.showDialogSafely
import app.favorites.edit.FavoriteEditAdapter.EditItem
import app.favorites.edit.FavoriteEditAdapter.FavoriteGroupEditItem
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity

/**
 * Fragment used to edit a list of Favorite Groups
 */
class FavoriteEditFragment : FavoritesEditFragment<FavoriteGroupEditItem>() {
    /**
     * This is a plain field, so a dialog result is dropped if showRemoveDialog has not run on this
     * instance.
     */
    private var callback: ((Throwable?) -> Unit)? = null

    override fun mapItems(list: List<FavoritesActivity.FavoriteStop>): List<EditItem> =
        if (list.size == 1 && list.first().group.type == 0) {
            listOf()
        } else {
            list.mapIndexed { index, favoriteStop ->
                FavoriteGroupEditItem(
                    originalIndex = index,
                    id = favoriteStop.group.id,
                    name = favoriteStop.group.name ?: ""
                )
            }
        }

    override val totalCount: Int get() = MAX_GROUP_COUNT

    fun showRemoveDialog(items: IntArray, callback: (Throwable?) -> Unit) {
        this.callback = callback
        FavoritesGroupDialog.newInstance(
            "dialog_action_remove",
            items
        )
            .showDialogSafely(
                childFragmentManager,
                "fragment_dialog_group_remove"
            )
    }

    override fun deleteStops(items: IntArray, callback: (Throwable?) -> Unit) {
        viewModel.removeGroups(items) {
            // The view model's result is reduced to its exception, which is null on success.
            callback(it.exceptionOrNull())
        }
    }

    override fun updateStops(items: IntArray, callback: (Throwable?) -> Unit) {
        viewModel.reorderGroups(items) {
            callback(it.exceptionOrNull())
        }
    }

    override val title: String get() = getString(R.string.favorites_edit_list_title)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered on the child fragment manager, the same one the dialog is
        // shown on, with this fragment as lifecycle owner.
        childFragmentManager.setFragmentResultListener(
            "dialog_action_remove",
            this
        ) { bundle ->
            callback?.invoke(
                bundle.getThrowable(
                    "bundle_group_result"
                )
            )
        }
    }

    companion object {

        /**
         * Creates a new instance of [FavoriteEditFragment]
         */
        fun create(): FavoriteEditFragment = FavoriteEditFragment()

        private const val MAX_GROUP_COUNT = 50
    }
}
