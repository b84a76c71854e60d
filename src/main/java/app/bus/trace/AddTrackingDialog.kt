/*
 * A dialog for naming a tracker and picking one bus id from a list passed in its arguments, then
 * asking the view model to add that bus. newInstance packs the name, result key and bus ids into
 * arguments, and getContent reads them back to fill the input and the list. A confirm with a
 * non-empty name and a selection locks the dialog, calls addBus and dismisses when the callback
 * arrives; any other confirm just closes it. Once the activity exists, the view model's preference
 * state and errors are observed: an unloaded state triggers a reload, and an error is shown and
 * closes the dialog.
 */
package app.bus.trace

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.viewModels
import app.dialog.ChoiceDialogFragment
import app.extensions.showFragmentError
import app.extensions.showFragmentThrowable
import app.extensions.sendYi13nEvent
import analytics.LogKey
import analytics.LogSource
import app.res.R
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.ui.BusInputLayout
import com.quatador.mobile.client.android.abu.bus.ui.recyclerview.SelectionRecyclerView

class AddTrackingDialog : ChoiceDialogFragment() {
    private lateinit var trackerNameInput: BusInputLayout
    private lateinit var busIdRecyclerView: SelectionRecyclerView
    /**
     * Holds the ids in the same order as the list items, so the list's selected position indexes
     * straight into it.
     */
    private val busIds = mutableListOf<String>()

    private val viewModel: BusTraceDialogViewModel by viewModels()

    override fun getResultKey(): String? {
        return arguments?.getString(KEY_DIALOG_ACTION)
    }

    override fun getPositiveText(): String? {
        return context?.getString(R.string.add_tracking_positive)
    }

    override fun getNegativeText(): String? {
        return context?.getString(R.string.add_tracking_negative)
    }

    override fun getTitleText(): String? {
        return context?.getString(R.string.add_tracking_title)
    }

    override fun getContent(): DialogContent {
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_add_tracking, null)
        trackerNameInput = content.findViewById(R.id.tracker_name_input)
        // With no name argument the field starts empty.
        trackerNameInput.text = arguments?.getString(KEY_NAME) ?: ""
        // The positive button follows isValid on every text change.
        trackerNameInput.addOnTextChangedListener {
            if (trackerNameInput.isValid()) {
                setPositiveEnabled(true)
            } else {
                setPositiveEnabled(false)
            }
        }

        busIdRecyclerView = content.findViewById(R.id.bus_id_recycler_view)

        arguments?.let { bundle ->
            busIds.addAll(bundle.getStringArrayList(KEY_BUS_LIST) ?: emptyList())
            // The first item is preselected only when ids exist; for ["A", "B"] the dialog opens
            // with "A" selected.
            if (busIds.isNotEmpty()) {
                busIdRecyclerView.setItems(busIds, setOf(0))
            }
        }
        return DialogContent.CustomView(content)
    }

    override fun getSizeSpec(): SizeSpec? = null

    override fun cancelSelection() {
        trackAction("cancel")
        hideKeyboard()
        super.cancelSelection()
    }

    override fun confirmSelection() {
        val trackingName = trackerNameInput.text
        val busIdSelected = busIdRecyclerView.selectPos
        // A save needs a name, a selected position and an attached context.
        if (!trackingName.isEmpty() && busIdSelected != null && null != context) {
            trackAction("save")
            // disable cancel/save button and cancel
            setCancelableAndEnabled(false)
            // For busIds ["A", "B"] and selectPos 1, this gives "B".
            val selectedBusId = busIds[busIdSelected]
            // The dialog is dismissed only when the callback returns, and showFragmentError gets
            // the result first.
            viewModel.addBus(trackingName, selectedBusId) { result ->
                showFragmentError(result)
                dismiss()
            }
            hideKeyboard()
        } else {
            // Incomplete input closes the dialog without saving and without sending an analytics
            // event.
            dialog?.dismiss()
        }
    }

    private fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            trackerNameInput.windowToken, 0
        )
    }

    /**
     * The action, "cancel" or "save", is stored under LogKey.ADD_TRACKING in the event extras.
     */
    private fun trackAction(action: String) {
        sendYi13nEvent("vehicle_tracking_add") {
            source = LogSource.VehicleTracking
            extras { put(LogKey.ADD_TRACKING, action) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes at once instead of coming back.
        savedInstanceState?.let {
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are bound to the fragment's lifecycle.
        viewModel.busGroupState.observe(this, ::onPreferenceResult)
        viewModel.error.observe(this, ::onViewModelError)
    }

    private fun onPreferenceResult(result: PreferenceResult<*>) {
        when (result.status) {
            // Only the not-yet-loaded state causes a reload; every other status is ignored.
            PreferenceStatus.NotLoadYet -> {
                viewModel.reload()
            }
            else -> {
                // ignore
            }
        }
    }

    private fun onViewModelError(throwable: Throwable?) {
        showFragmentThrowable(throwable)
        dismiss()
    }

    companion object {
        private const val KEY_NAME = "key_name"
        private const val KEY_DIALOG_ACTION = "key_dialog_action"
        private const val KEY_BUS_LIST = "key_bus_list"

        fun newInstance(name: String, busIdList: List<String>, dialogAction: String): AddTrackingDialog {
            return AddTrackingDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_NAME, name)
                    putString(KEY_DIALOG_ACTION, dialogAction)
                    putStringArrayList(KEY_BUS_LIST, ArrayList(busIdList))
                }
            }
        }
    }
}
