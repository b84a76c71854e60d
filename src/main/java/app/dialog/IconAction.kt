/*
 * Describes a sheet action that shows a tinted, sized Material icon at the start of its TextView,
 * and carries that icon through a Parcel by writing the parent's fields followed by the icon's
 * character as an int.
 */
package app.dialog

import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons

class IconAction : SheetAction {

    private val icon: MaterialIcons

    constructor(actionId: Int, actionTitle: String, payload: Parcelable?, iconValue: MaterialIcons) : super(actionId, actionTitle, payload) {
        icon = iconValue
    }

    override fun applyIcon(target: TextView, @ColorRes colorRes: Int) {
        val drawable = IconDrawable(target.context, icon)
                .color(ContextCompat.getColor(target.context, colorRes))
        // setCompoundDrawables draws with the bounds a drawable already has, unlike its
        // WithIntrinsicBounds variant, so the size is applied before placing it.
        drawable.sizePx(getIconSize(target.context))
        target.setCompoundDrawables(drawable, null, null, null)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(icon.character().toInt())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IconAction> = object : Parcelable.Creator<IconAction> {
            override fun createFromParcel(parcel: Parcel): IconAction {
                return IconAction(parcel)
            }

            override fun newArray(size: Int): Array<IconAction?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(src: Parcel) : super(src) {
        // Falls back to md_add_box when no icon matches the stored character
        var iconToSet: MaterialIcons = MaterialIcons.md_add_box
        // Read after super(src) to match the write order in writeToParcel; every icon is scanned,
        // and the last one whose character matches wins.
        val iconChar = src.readInt().toChar()
        MaterialIcons.values().forEach { icon ->
            if (icon.character() == iconChar) {
                iconToSet = icon
            }
        }

        icon = iconToSet
    }
}
