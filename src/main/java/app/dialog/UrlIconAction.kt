/*
 * A SheetAction whose icon is fetched from a URL by ImageLoader and set as the left compound
 * drawable of the row's title. It parcels as the base fields followed by the URL and the drawable
 * resource id, and the private constructor reads them back in that order. Load results go through
 * DrawableTarget, which holds the title view weakly so a pending load keeps no view alive.
 */
package app.dialog

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.res.DimenIds
import app.resources3.DimensionUtils
import app.settings.EmptyImageLoadListener
import app.settings.ImageLoadConfig
import app.settings.ImageLoader
import java.lang.ref.WeakReference

/**
 * ActionSheet 中的按钮，
 * 图标是远程图标
 */
class UrlIconAction : SheetAction {

    private val iconUrl: String

    @DrawableRes
    private val iconRes: Int

    constructor(actionId: Int, actionTitle: String, payload: Parcelable?, iconUrl: String, @DrawableRes iconRes: Int)
            : super(actionId, actionTitle, payload) {
        this.iconUrl = iconUrl
        this.iconRes = iconRes
    }

    /**
     * super(parcel) consumes the base fields first, so this must read after them in the order
     * writeToParcel uses.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        iconUrl = parcel.readString() ?: ""
        iconRes = parcel.readInt()
    }

    override fun applyIcon(target: TextView, @ColorRes colorRes: Int) {
        // The icon is a square of this many pixels, both in the load request and on screen.
        val iconSize = DimensionUtils.getDimenSize(DimenIds.dimen11)
        ImageLoader.loadUrlWithSize(iconUrl, Size(iconSize, iconSize),
                ImageLoadConfig(modelId = iconRes), DrawableTarget(target, iconSize))
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(iconUrl)
        dest.writeInt(iconRes)
    }

    private class DrawableTarget(textView: TextView, private val iconSize: Int) : EmptyImageLoadListener<Drawable>() {

        /**
         * If the view has been collected by the time the load ends, the result is dropped.
         */
        private val textViewRef: WeakReference<TextView> = WeakReference(textView)

        override fun onLoadFailed(e: Throwable?) {
            // Clears every compound drawable on the title.
            textViewRef.get()?.setCompoundDrawables(null, null, null, null)
        }

        override fun onResourceReady(view: ImageView?, resource: Drawable?) {
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set
            // first.
            resource?.setBounds(0, 0, iconSize, iconSize)
            textViewRef.get()?.setCompoundDrawables(resource, null, null, null)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UrlIconAction> = object : Parcelable.Creator<UrlIconAction> {
            override fun createFromParcel(parcel: Parcel): UrlIconAction {
                return UrlIconAction(parcel)
            }

            override fun newArray(size: Int): Array<UrlIconAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
