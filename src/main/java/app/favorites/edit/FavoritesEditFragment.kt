/*
 * Provides a shared screen for editing a list of favorite stops. Subclasses map the favorites to
 * edit items and supply a title and total. They also carry out reorders and deletions. Items come
 * from the activity-scoped view model, which is observed once the view exists; loading states are
 * ignored, and an empty mapped list closes the screen. The adapter reports selection and reorder
 * events back through the listener interface. Reorders reach updateStops only when the order
 * differs from the last received list, and any failure shows a snackbar.
 */
package app.favorites.edit

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsEvent
import analytics.LogSource
import app.extensions.getDimensionPx
import app.extensions.increaseTouchArea
import app.extensions.showSnackbar
import app.extensions.sendScreenEvent
import app.promotion.binding.GroupRenameBinding
import app.res.DimenIds
import app.res.ResourceIds
import app.res.StringIds
import app.res.ValueIds
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

@Suppress("TooManyFunctions")
abstract class FavoritesEditFragment<T : FavoriteEditAdapter.EditItem> :
    Fragment(),
    FavoriteEditAdapter.SelectionListener {

    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    protected lateinit var binding: GroupRenameBinding

    private lateinit var adapter: FavoriteEditAdapter

    protected val viewModel: FavoritesViewModel by activityViewModels()

    /**
     * Last list received from the view model. It is the reference order for detecting reorders and
     * the list restored when an update fails. Its size also decides the select-all state.
     */
    private var items: List<FavoriteEditAdapter.EditItem> = emptyList()

    abstract val title: String

    abstract fun mapItems(favorites: List<FavoritesActivity.FavoriteStop>): List<FavoriteEditAdapter.EditItem>

    /**
     * Gets the new order as original indexes; the listener receives null on success or the error.
     */
    abstract fun updateStops(indexes: IntArray, listener: (Throwable?) -> Unit)

    /**
     * Gets the ids the adapter reports as selected; the listener receives null on success or the
     * error.
     */
    abstract fun deleteStops(indexes: IntArray, listener: (Throwable?) -> Unit)

    /**
     * Shown next to the current count; reaching it switches the count color.
     */
    abstract val totalCount: Int

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding: ViewDataBinding =
            DataBindingUtil.inflate(inflater, ResourceIds.fragment_favorites_edit, container, false)
        // Returning true for every touch on the root stops the events from reaching views behind
        // this screen.
        binding.root.setOnTouchListener { view, e -> consumeTouch(view, e) }

        // The cast throws if the inflated layout does not produce a GroupRenameBinding.
        this.binding = binding as GroupRenameBinding
        return this.binding.root
    }

    override fun onResume() {
        super.onResume()
        sendScreenEvent(AnalyticsEvent.MyStops) {
            source(LogSource.MyStops)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // The adapter must be created before observation starts, because a cached result can
        // arrive as soon as the observer is registered.
        observeItems()
    }

    private fun setupViews() {
        val context = requireContext()
        binding.run {
            topBar.title = title


            btnDone.setOnClickListener { onDoneClicked(it) }

            cbxFavoritesEditSelectAll.setOnClickListener { onSelectAllClicked(it) }
            cbxFavoritesEditSelectAll.increaseTouchArea()

            btnDelete.setOnClickListener { onDeleteClicked(it) }

            adapter = FavoriteEditAdapter(selectionListener = this@FavoritesEditFragment)
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
    }

    private fun navigateBack() {
        parentFragmentManager.popBackStack()
    }

    private fun onDoneClicked(view: View) {
        navigateBack()
        // The bundle is empty, so listeners only learn that editing finished.
        setFragmentResult("favorite_edit_fragment", bundleOf())
    }

    private fun onSelectAllClicked(view: View) {
        adapter.selectAll()
    }

    private fun onDeleteClicked(view: View) {
        val selectedItems = adapter.getSelectedIds()
        val numItemsSelected = selectedItems.size
        val numItems = adapter.itemCount
        // Captured before deletion, since the list may change afterwards. Example: with 3 of 3
        // selected, a successful delete closes the screen, while 2 of 3 only clears the selection.
        val allSelected = numItemsSelected == numItems
        deleteStops(selectedItems.toIntArray()) { throwable ->
            if (throwable != null) {
                handleError(throwable)
            } else if (allSelected) {
                navigateBack()
            } else {
                adapter.clearSelection()
            }
        }
    }

    private fun consumeTouch(view: View, event: MotionEvent): Boolean {
        return true
    }

    private fun observeItems() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.preferenceResult.observe(viewLifecycleOwner) { value: PreferenceResult<List<FavoritesActivity.FavoriteStop>> ->
            if (value.status == PreferenceStatus.NotLoadYet ||
                    value.status == PreferenceStatus.Loading
            ) {
                return@observe
            }

            val newItems = mapItems(value.data)
            // if the favorite list is empty, go back
            if (newItems.isEmpty()) {
                navigateBack()
            } else {
                // updates the list items
                showProgress()
                adapter.submitList(newItems)
                items = newItems
                updateCount(newItems.size)
                hideProgress()
            }
        }
    }

    private fun updateCount(selectCount: Int) {
        binding.run {
            val color = when {
                // Example: with totalCount 10, a count of 10 or more uses the full color, and 9
                // uses the normal one.
                selectCount >= totalCount -> ContextCompat.getColor(requireContext(), ValueIds.favorite_count_full)
                else -> ContextCompat.getColor(requireContext(), ValueIds.favorite_count_normal)
            }
            tvTitle.setTextColor(color)
            // Formats the count as the current size against totalCount.
            tvTitle.text = getString(StringIds.favorite_edit_count, selectCount, totalCount)
        }
    }

    protected fun handleError(error: Throwable) {
        // Preference failures get their own message; every other error gets the generic one.
        if (error is PreferenceException) {
            showMessage(StringIds.favorite_edit_preference_error)
        } else {
            showMessage(StringIds.favorite_edit_error)
        }
    }

    private fun showProgress() {
        binding.llFavoritesEditProgress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.llFavoritesEditProgress.visibility = View.GONE
    }

    // region Selection events
    override fun onSelectionUpdated() {
        binding.run {
            // Delete starts enabled and is turned off only when nothing is selected. Select-all is
            // compared with the last received list's size, not the adapter's count.
            btnDelete.isEnabled = true
            val size = adapter.getSelectedIds().size
            if (size == 0) {
                cbxFavoritesEditSelectAll.isChecked = false
                btnDelete.isEnabled = false
            } else if (size == items.size) {
                cbxFavoritesEditSelectAll.isChecked = true
            } else {
                cbxFavoritesEditSelectAll.isChecked = false
            }
        }
    }

    override fun onItemsChanged(itemList: List<FavoriteEditAdapter.EditItem>) {
        // Example: moving the third of three items to the top gives [2, 0, 1]. That differs from
        // [0, 1, 2] and triggers an update.
        val indexes = itemList.map { it.originalIndex }
        val hasChanged = hasSelectionChanged(indexes)
        if (hasChanged) {
            showProgress()
            updateStops(indexes.toIntArray()) {
                hideProgress()
                if (it != null) {
                    // Resubmitting the last received list puts back the order shown before the
                    // failed move.
                    adapter.submitList(items)
                    handleError(it)
                }
            }
        }
    }

    private fun hasSelectionChanged(indexes: List<Int>): Boolean {
        val oldSelection = items.map { it.originalIndex }
        // List equality checks elements in order, so any move counts as a change even with the
        // same indexes.
        return indexes != oldSelection
    }

    private fun showMessage(@StringRes stringRes: Int) {
        // Skipped when the fragment has no activity, because activity is null then.
        activity?.run {
            showSnackbar(
                getString(stringRes),
                false,
                margin = getDimensionPx(DimenIds.snackbar_margin, this),
                anchorView = binding.coordinatorLayout
            )
        }
    }

    companion object
}
