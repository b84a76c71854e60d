/*
 * Binds a free-text entry row made of a radio button and a BusInputLayout. Selection goes out
 * through onGroupItemClick, and typed text goes out with its position through onTextChange. Three
 * things select the row and report the same position: a tap on the row, the radio button becoming
 * checked, and the input gaining focus. Text changes are forwarded only while the radio button is
 * checked. updateChecked applies state from data with both the checked and focus listeners
 * detached, so these changes do not come back as clicks.
 */
package app.bus.stopselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import app.bus.stopselect.AddStopViewModel.AddStopListItem
import com.quatador.mobile.client.android.abu.bus.ui.BusInputLayout
import app.res.IdIds
import app.res.StringIds

class InputItemHolder(
    parent: ViewGroup,
    private val onGroupItemClick: (Int) -> Unit,
    private val onTextChange: (String, Int) -> Unit,
) :
    BaseItemHolder(
        LayoutInflater.from(parent.context).inflate(StringIds.inputItemLayout, parent, false),
    ) {
    private val radioButton: RadioButton = itemView.findViewById(IdIds.inputItemRadioButton)
    private val inputLayout: BusInputLayout = itemView.findViewById(IdIds.inputItemInputLayout)
    private val checkedListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            this.onCheckedChanged(
                buttonView,
                isChecked,
            )
        }
    private val focusListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
        this.onFocusChanged(
            v,
            hasFocus,
        )
    }

    init {
        itemView.setOnClickListener { view: View? -> this.notifyItemClick(view) }
        this.inputLayout.addOnFocusChangeListener(this.focusListener)
        this.inputLayout.addOnTextChangedListener {
            if (this.radioButton.isChecked) {
                this.onTextChange(
                    this.inputLayout.text,
                    this.bindingAdapterPosition,
                )
            }
        }
    }

    private fun notifyItemClick(v: View?) {
        this.onGroupItemClick(this.bindingAdapterPosition)
    }

    private fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            this.onGroupItemClick(this.bindingAdapterPosition)
            // Focus and the keyboard are requested 200 ms later through a post on the input view,
            // not at the same time as the check.
            this.inputLayout.postDelayed({ this.refreshInput() }, 200L)
        }
    }

    private fun refreshInput() {
        this.inputLayout.requestInputFocus()
        this.inputLayout.showKeyboard()
    }

    private fun onFocusChanged(v: View?, hasFocus: Boolean) {
        // Gaining focus selects the row; losing it only hides the keyboard and does not deselect
        // anything.
        if (hasFocus) {
            this.onGroupItemClick(this.bindingAdapterPosition)
        } else {
            this.inputLayout.hideKeyboard()
        }
    }

    fun clearInputFocus() {
        this.inputLayout.clearFocus()
    }

    fun bind(data: AddStopListItem, currentInput: String) {
        updateChecked(data.selected)
        // The shown text comes from currentInput rather than from the item, so the caller holds
        // the typed value.
        this.inputLayout.text = currentInput
    }

    // Listeners are detached while the state is set from data, then attached again.
    fun updateChecked(checked: Boolean) {
        this.radioButton.setOnCheckedChangeListener(null)
        this.inputLayout.removeOnFocusChangeListener(this.focusListener)
        this.radioButton.isChecked = checked
        // Becoming checked sends the current text out at once, without waiting for typing.
        // Unchecking clears focus while the focus listener is detached, so that loss of focus does
        // not reach onFocusChanged.
        if (checked) {
            this.onTextChange(this.inputLayout.text, this.bindingAdapterPosition)
        } else {
            this.inputLayout.clearFocus()
            this.inputLayout.hideKeyboard()
        }
        this.inputLayout.addOnFocusChangeListener(this.focusListener)
        this.radioButton.setOnCheckedChangeListener(this.checkedListener)
    }
}
