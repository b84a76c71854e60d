/*
 * Picks one of three icons for the account menu item: an image loaded asynchronously for the
 * active account, the default avatar when there is no URL or the load fails, or the signed-out
 * avatar when no account is active.
 */
package app.dashboard

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Menu
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.extensions.getDimensionPx
import app.settings.ImageLoadConfig
import app.settings.ImageLoadListener
import app.settings.ImageLoader
import app.settings.ImageTransformation
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import app.res.DimenIds
import app.res.DrawableIds
import app.res.IdIds
import app.res.ValueIds

/**
 * Sets the account menu item's icon: the signed-in account's image when it has one,
 * otherwise a default icon.
 */
fun Menu.applyAccountIcon(context: Context) {
    val account = PhoenixAccountManager.getInstance(context).getActiveAccount(context)
    // findItem may return null, so every icon update uses a safe call and does nothing when the
    // item is missing.
    val menuItem = findItem(IdIds.accountMenuItem)

    if (account != null) {
        // The account's username2 is used as the image URL.
        val imageUrl = account.username2
        if (!imageUrl.isNullOrEmpty()) {
            val size = getDimensionPx(DimenIds.avatarSize, context)
            // Requests a square image of the avatar size in pixels, with the default avatar as
            // placeholder and a circular border from color and dimension resources; the listener
            // sets the icon later, after this function has returned.
            ImageLoader.loadUrlWithSize(
                imageUrl,
                Size(size, size),
                ImageLoadConfig(
                    DrawableIds.defaultAvatar,
                    ImageTransformation.CircleBorderTransformation(
                        color = ContextCompat.getColor(context, ValueIds.avatarBorderColor),
                        radiusPx = context.resources.getDimension(DimenIds.avatarBorder),
                    )
                ),
                object : ImageLoadListener<Drawable> {
                    override fun onLoadStarted(placeholder: Drawable?) = Unit

                    override fun onLoadFailed(e: Throwable?) {
                        menuItem?.setIcon(DrawableIds.defaultAvatar)
                    }

                    override fun onResourceReady(view: ImageView?, resource: Drawable?) {
                        menuItem?.icon = resource
                    }

                    override fun onLoadCleared() = Unit
                })
        } else {
            menuItem?.setIcon(DrawableIds.defaultAvatar)
        }
    } else {
        menuItem?.setIcon(DrawableIds.signedOutAvatar)
    }
}
