/*
 * Describes one row of the action sheet: an id, a title, a payload handed back on click, and a
 * flag the adapter uses to show or hide the row's icon view. It is Parcelable so lists of actions
 * can travel in dialog arguments, and subclasses append their own fields after the base ones. The
 * base applyIcon draws nothing, and the companion factories return the base type for subclasses
 * that set icons.
 */
package app.dialog

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.res.DimenIds
import com.joanzapata.iconify.fonts.MaterialIcons

/**
 * ActionSheet 每一行的操作
 */
open class SheetAction(val actionId: Int,
                       /**
                        * 显示的标题
                        */
                       val actionTitle: String,
                       /**
                        * 点击事件传递的参数
                        */
                       val payload: Parcelable?,
                       private var visible: Boolean = false
) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them, and a null title becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString().orEmpty(),
            parcel.readParcelable(SheetAction::class.java.classLoader),
            parcel.readByte() == 1.toByte())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(actionId)
        dest.writeString(actionTitle)
        // writeParcelable records the payload's class, which the reading constructor resolves with
        // the class loader it passes; a null payload is allowed.
        dest.writeParcelable(payload, 0)
        dest.writeByte((if (visible) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Defaults to false, so the adapter hides the icon view unless setVisible(true) is called.
     */
    fun isVisible(): Boolean {
        return visible
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     * The dimension is truncated to whole pixels, so 23.7 becomes 23.
     */
    protected fun getIconSize(context: Context): Int {
        return context.resources.getDimension(DimenIds.dimen11).toInt()
    }

    open fun applyIcon(target: TextView, @ColorRes colorRes: Int) {
        // 默认不适用图标
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SheetAction> = object : Parcelable.Creator<SheetAction> {
            override fun createFromParcel(parcel: Parcel): SheetAction {
                return SheetAction(parcel)
            }

            override fun newArray(size: Int): Array<SheetAction?> {
                return arrayOfNulls(size)
            }
        }

        fun newDrawableAction(actionId: Int, actionTitle: String,
                              @DrawableRes iconRes: Int, payload: Parcelable? = null): SheetAction {
            return DrawableAction(actionId, actionTitle, payload, iconRes)
        }

        fun newIconifyAction(actionId: Int, actionTitle: String,
                             payload: Parcelable?, iconValue: MaterialIcons): SheetAction {
            return IconAction(actionId, actionTitle, payload, iconValue)
        }

        fun newUrlIconAction(actionId: Int, actionTitle: String,
                             payload: Parcelable?, iconUrl: String, @DrawableRes iconRes: Int): SheetAction {
            return UrlIconAction(actionId, actionTitle, payload, iconUrl, iconRes)
        }
    }
}
