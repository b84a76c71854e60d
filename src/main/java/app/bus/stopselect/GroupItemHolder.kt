/*
 * Binds one existing-group row, showing the group name and a radio button, and reports the row's
 * adapter position through onGroupItemClick. Two things report that position: a tap anywhere on
 * the row, and the radio button becoming checked. bind applies the selected state from data
 * through updateChecked, so refreshing the row does not report a click back.
 */
package app.bus.stopselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import app.bus.stopselect.AddStopViewModel.AddStopListItem.ExistedGroup
import app.res.IdIds
import app.res.StringIds

class GroupItemHolder(
    parent: ViewGroup,
    private val onGroupItemClick: (Int) -> Unit,
) :
    BaseItemHolder(
        LayoutInflater.from(parent.context).inflate(StringIds.groupItemLayout, parent, false),
    ) {
    private val radioButton: RadioButton = itemView.findViewById(IdIds.groupItemRadioButton)
    private val titleText: TextView = itemView.findViewById(IdIds.groupItemTitle)
    private val checkedListener =
        CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            this.onCheckedChanged(
                buttonView,
                isChecked,
            )
        }

    init {
        itemView.setOnClickListener { view: View? -> this.notifyItemClick(view) }
    }

    private fun notifyItemClick(v: View?) {
        // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) when the holder is not bound to
        // an adapter, and it is passed on unchanged.
        this.onGroupItemClick(this.bindingAdapterPosition)
    }

    // The listener is detached so that setting the state from data does not report a click.
    private fun updateChecked(checked: Boolean) {
        this.radioButton.setOnCheckedChangeListener(null)
        this.radioButton.isChecked = checked
        this.radioButton.setOnCheckedChangeListener(this.checkedListener)
    }

    private fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Unchecking is ignored; only a change to checked reports the row.
        if (isChecked) {
            this.onGroupItemClick(this.bindingAdapterPosition)
        }
    }

    fun bind(data: ExistedGroup) {
        updateChecked(data.selected)
        this.titleText.text = data.groupName
    }
}
