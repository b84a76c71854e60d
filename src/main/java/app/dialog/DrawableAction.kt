/*
 * A sheet action that shows a drawable resource icon to the left of its text view, tinted with a
 * colour the caller supplies. It also carries that resource id through parcelling, written after
 * the base fields.
 */
package app.dialog

import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

class DrawableAction : SheetAction {

    @DrawableRes
    private val iconRes: Int

    constructor(
        actionId: Int,
        actionTitle: String,
        payload: Parcelable?,
        @DrawableRes iconRes: Int
    ) : super(actionId, actionTitle, payload) {
        this.iconRes = iconRes
    }

    /**
     * If the drawable can't be loaded, the target text view is left unchanged.
     */
    override fun applyIcon(target: TextView, @ColorRes iconTintRes: Int) {
        val icon = ContextCompat.getDrawable(target.context, iconRes) ?: return
        DrawableCompat.setTint(icon, ContextCompat.getColor(target.context, iconTintRes))
        target.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // This is written after the base fields, so the parcel constructor must read it only after
        // super(parcel) has read them.
        parcel.writeInt(iconRes)
    }

    constructor(parcel: Parcel) : super(parcel) {
        iconRes = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawableAction> = object : Parcelable.Creator<DrawableAction> {
            override fun createFromParcel(parcel: Parcel): DrawableAction {
                return DrawableAction(parcel)
            }

            override fun newArray(size: Int): Array<DrawableAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
