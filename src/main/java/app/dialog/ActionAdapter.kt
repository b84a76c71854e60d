/*
 * Lists SheetAction rows in a RecyclerView and reports taps on them. Binding writes each row's
 * action id and payload as tags on the row view. The adapter itself is the click listener for
 * every row it creates, so onClick reads those tags back and hands them to the
 * OnActionClickListener given at construction.
 */
package app.dialog

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdIds
import app.res.StringIds
import app.res.ValueIds

/**
 * 显示 SheetAction 列表的 Adapter
 */
class ActionAdapter(private val actionList: List<SheetAction>, private val listener: ActionAdapter.OnActionClickListener)
    : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>(), View.OnClickListener {

    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val action = actionList[position]
        // Icon drawing is left to the action, so each SheetAction subclass decides how its title
        // view gets an icon.
        action.applyIcon(holder.getTitleView(), ValueIds.value47)
        holder.getTitleView().text = action.actionTitle
        holder.getIconView().visibility = if (action.isVisible()) View.VISIBLE else View.GONE
        // Tags are rewritten on every bind, so a recycled row reports the action it currently
        // shows.
        holder.itemView.setTag(IdIds.tagActionId, action.actionId)
        holder.itemView.setTag(IdIds.tagActionPayload, action.payload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(StringIds.itemSheetAction, parent, false)
        view.setOnClickListener(this)
        return ActionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return actionList.size
    }

    override fun onClick(view: View) {
        // A view without an Int id tag produces no callback.
        val actionId = view.getTag(IdIds.tagActionId) as? Int
        if (actionId != null) {
            val payload = view.getTag(IdIds.tagActionPayload) as? Parcelable
            listener.onActionClick(actionId, payload)
        }
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(IdIds.actionTitle)
        private val iconView: View = itemView.findViewById(IdIds.actionIcon)
        fun getIconView(): View {
            return iconView
        }

        fun getTitleView(): TextView {
            return titleView
        }
    }

    interface OnActionClickListener {
        fun onActionClick(actionId: Int, payload: Parcelable?)
    }
}
