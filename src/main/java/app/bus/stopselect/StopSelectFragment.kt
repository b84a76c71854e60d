/*
 * Shows a dialog for adding the stop passed in the arguments to either an existing group or a new
 * group whose name is typed into an input row. The arguments carry the stop and an action string,
 * and the action string becomes the result key. AddStopViewModel supplies the group rows, which
 * are observed in onActivityCreated. ResultAdapter reports typing and row clicks, and these decide
 * whether the positive button is enabled. confirmSelection starts the add for the selected row,
 * and handleResult stores the outcome in loaded and fires the positive action so getExtraBundle
 * reports it.
 */
package app.bus.stopselect

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.bus.stopselect.AddStopViewModel.AddStopListItem
import app.bus.stopselect.AddStopViewModel.AddStopListItem.ExistedGroup
import app.bus.stopselect.AddStopViewModel.AddStopListItem.NewGroup
import app.delegates.ParcelableBundleDelegate
import app.delegates.StringBundleDelegate
import app.dialog.ChoiceDialogFragment
import app.extensions.showFragmentError
import app.res.R
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.ui.BusInputLayout
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.firstErrorMessage

class StopSelectFragment : ChoiceDialogFragment() {

    companion object Factory {

        /**
         * Each key is prefixed with the class's canonical name, so these entries stay distinct
         * from other entries in the same bundle.
         */
        private val CLASS_NAME = StopSelectFragment::class.java.canonicalName
        private val KEY_STOP = "$CLASS_NAME.bundle.key.stop"
        private val KEY_STOP_CREATED = "$CLASS_NAME.bundle.key.stop.created"
        private val KEY_ACTION = "$CLASS_NAME.bundle.key.action"

        /**
         * Stores the stop and the action in the arguments through the Bundle extension properties
         * declared below.
         */
        fun create(stop: Stop, action: String): StopSelectFragment = StopSelectFragment().apply {
            arguments = Bundle().apply {
                this.stop = stop
                this.action = action
            }
        }

        /**
         * Returns null when data is null, when the key is absent or when the stored value is not a
         * Boolean; otherwise it returns the success flag written by getExtraBundle.
         */
        fun readCreated(data: Bundle?): Boolean? = data?.get(KEY_STOP_CREATED) as? Boolean
    }

    /**
     * Extension properties that read and write the argument bundle under the keys above through
     * the delegates.
     */
    private var Bundle.stop: Stop? by ParcelableBundleDelegate<Stop>(KEY_STOP)
    private var Bundle.action: String by StringBundleDelegate(KEY_ACTION)

    override fun getResultKey(): String? = arguments?.action

    override fun getExtraBundle(): Bundle = Bundle().apply {
        // loaded stays false unless handleResult saw a successful result, so the caller can tell
        // whether the stop was added.
        putBoolean(KEY_STOP_CREATED, loaded)
    }

    override fun getNegativeText(): String? = context?.getString(R.string.cancel)

    override fun getPositiveText(): String? = context?.getString(R.string.confirm)

    /**
     * Falls back to an empty title when the arguments or the stop are missing.
     */
    override fun getTitleText(): String = arguments?.stop?.stopName.orEmpty()

    override fun getSizeSpec(): ChoiceDialogFragment.SizeSpec = ChoiceDialogFragment.SizeSpec.DefaultSizeSpec

    override fun getContent(): ChoiceDialogFragment.DialogContent {
        // This assigns the lateinit recyclerView and loader, and onActivityCreated and
        // confirmSelection depend on both having been set.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_stop_select, null)
        recyclerView = view.findViewById(R.id.recycler_view)
        loader = view.findViewById(R.id.loader)
        return ChoiceDialogFragment.DialogContent.CustomView(view)
    }

    /**
     * Returns without doing anything if the stop, the selected index or the adapter is missing.
     * Otherwise it disables the dialog before the asynchronous add so that a second tap cannot
     * start a second add.
     */
    override fun confirmSelection() {
        val company = arguments?.stop ?: return
        val position = viewModel.getSelectedIndex() ?: return
        val adapter = recyclerView.adapter as? ResultAdapter ?: return
        val item = adapter.getItemAt(position)
        setCancelableAndEnabled(false)
        when (item) {
            is NewGroup -> {
                // A new group is named with the text last reported by the input row, which the
                // adapter stores.
                viewModel.addStopToNewGroup(
                    company,
                    adapter.text
                ) {
                    handleResult(it)
                }
            }
            is ExistedGroup -> {
                viewModel.addStopToGroup(
                    company, item.groupId
                ) {
                    handleResult(it)
                }
            }
        }
    }

    override fun onDialogReady(dialog: Dialog?) {
        super.onDialogReady(dialog)
        // The positive button stays disabled until a row is selected or a valid name is typed.
        setPositiveEnabled(false)
    }

    /**
     * Runs as the callback of the view model's add call. On failure it shows the error, and in
     * either case it records the outcome and then triggers the positive action with that outcome.
     */
    private fun handleResult(result: Result<*>) {
        setCancelableAndEnabled(false)
        val succeeded = result.exceptionOrNull() == null
        if (!succeeded) {
            showFragmentError(result)
        }
        loaded = succeeded
        performPositiveClick()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Enables the dialog again each time the activity is created, because confirmSelection and
        // handleResult disable it.
        setCancelableAndEnabled(true)
        val adapter = ResultAdapter(
            { currentInput ->
                setPositiveEnabled(groupItems.firstErrorMessage(requireContext(), currentInput).isEmpty())
            },
            {
                // Records the selection in the view model, then sets the button by row type. A
                // new-group row needs non-empty typed text, and an existing group is always
                // accepted. The null branch is reached only when the adapter is not a
                // ResultAdapter.
                viewModel.selectGroup(it)
                val adapter = recyclerView.adapter as? ResultAdapter
                val item = adapter?.getItemAt(it)
                when (item) {
                    is NewGroup -> {
                        setPositiveEnabled(adapter?.text.orEmpty().isNotEmpty())
                    }
                    is ExistedGroup -> {
                        setPositiveEnabled(true)
                    }
                    null -> {
                        setPositiveEnabled(false)
                    }
                }
            })
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // A NotLoadYet status asks the view model to reload and shows the loader. Loaded swaps the
        // loader for the list and submits the rows. Any other status leaves the views unchanged.
        viewModel.groupItems.observe(this@StopSelectFragment) { result ->
            if (result.status == PreferenceStatus.NotLoadYet) {
                viewModel.reload()
            }
            when (result.status) {
                PreferenceStatus.Loaded -> {
                    loader.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.isFocusable = false
                    recyclerView.isFocusableInTouchMode = false
                    adapter.submitList(result.data)
                }
                PreferenceStatus.Loading, PreferenceStatus.NotLoadYet -> {
                    loader.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // Stops the dialog window from resizing or panning when the soft keyboard opens over
            // the input row.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    /**
     * The adapter keeps the typed group name in text, so a later full bind of the input row gets
     * the current value back.
     */
    private class ResultAdapter(
        private val onTextChanged: (String) -> Unit,
        private val onGroupItemClick: (Int) -> Unit
    ) : ListAdapter<AddStopListItem, BaseItemHolder>(DIFF_CALLBACK) {

        /**
         * Only input from position 0 is accepted. Text reported from any other position is ignored
         * and does not change text.
         */
        private val onTextItemClick: ((String, Int) -> Unit) =
            { text, position ->
                if (position == 0) {
                    this.text = text
                    onTextChanged(this.text)
                }
            }

        var text: String = ""
            private set

        fun getItemAt(index: Int): AddStopListItem = getItem(index)

        /**
         * The sealed subtype picks the view type, and onCreateViewHolder maps that type back to a
         * holder.
         */
        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is NewGroup -> ITEM_TYPE_INPUT
            is ExistedGroup -> ITEM_TYPE_GROUP
        }

        override fun onBindViewHolder(
            holder: BaseItemHolder,
            position: Int
        ) {
            when (holder) {
                is InputItemHolder -> holder.bind(getItem(position), text)
                is GroupItemHolder -> (getItem(position) as? ExistedGroup)?.let { holder.bind(it) }
            }
        }

        /**
         * A Boolean payload updates only the checked state of the input row, and an ExistedGroup
         * payload rebinds a group row. Other payloads are ignored, and a bind with no payloads
         * does a full bind.
         */
        override fun onBindViewHolder(
            holder: BaseItemHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                // Payloads are applied in order, so the latest one in the batch wins.
                for (payload in payloads) when (payload) {
                    is Boolean -> {
                        when (holder) {
                            is InputItemHolder -> holder.updateChecked(payload)
                        }
                    }
                    is ExistedGroup -> {
                        when (holder) {
                            is GroupItemHolder -> holder.bind(payload)
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BaseItemHolder = when (viewType) {
            ITEM_TYPE_GROUP -> GroupItemHolder(
                parent,
                onGroupItemClick
            )
            ITEM_TYPE_INPUT -> InputItemHolder(
                parent,
                onGroupItemClick,
                onTextItemClick
            )
            else -> throw IllegalStateException("unsupported viewType $viewType")
        }

        /**
         * Clears focus from the input when its row leaves the window.
         */
        override fun onViewDetachedFromWindow(holder: BaseItemHolder) {
            super.onViewDetachedFromWindow(holder)
            when (holder) {
                is InputItemHolder -> holder.clearInputFocus()
            }
        }

        companion object {

            private const val ITEM_TYPE_GROUP = 2

            private const val ITEM_TYPE_INPUT = 1

            private val DIFF_CALLBACK: DiffUtil.ItemCallback<AddStopListItem> =
                object : DiffUtil.ItemCallback<AddStopListItem>() {

                    // Existing groups match by groupId and new-group rows match by index, while
                    // rows of different types never match. For example, an old and a new NewGroup
                    // with index 0 count as the same row, so a change in selection goes through
                    // getChangePayload instead of a remove and insert.
                    override fun areItemsTheSame(
                        oldData: AddStopListItem,
                        newData: AddStopListItem
                    ): Boolean {
                        if (oldData is ExistedGroup && newData is ExistedGroup) {
                            return oldData.groupId == newData.groupId
                        }
                        if (oldData is NewGroup && newData is NewGroup) {
                            return oldData.index == newData.index
                        }
                        return false
                    }

                    override fun areContentsTheSame(
                        oldData: AddStopListItem,
                        newData: AddStopListItem
                    ): Boolean = oldData == newData

                    override fun getChangePayload(
                        oldItem: AddStopListItem,
                        newItem: AddStopListItem
                    ): Any? {
                        // For the input row the payload is the new selected flag. onBindViewHolder
                        // then applies it as a Boolean with updateChecked.
                        if (oldItem is NewGroup && newItem is NewGroup) {
                            return newItem.selected
                        }
                        if (oldItem is ExistedGroup && newItem is ExistedGroup) {
                            return newItem
                        }
                        // Rows of different types fall back to the default payload, so they get a
                        // full bind without a payload.
                        return super.getChangePayload(oldItem, newItem)
                    }
                }
        }
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var loader: BusMangoLoader

    private var loaded: Boolean = false

    private val viewModel: AddStopViewModel by viewModels { AddStopViewModel.Factory() }

    // Rules checked against the typed group name
    private val groupItems: List<BusInputLayout.Validator> by lazy {
        // An empty result from firstErrorMessage over these validators is taken to mean that the
        // typed name is acceptable.
        listOf(BusInputLayout.Validator.NotBlank(), BusInputLayout.Validator.MaxLength())
    }
}
