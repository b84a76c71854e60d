package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import content.ContentType
import app.follow.FollowDbItem

/**
 * A follow view that can be added to the XML layout.
 *
 * After obtaining the instance, [bind] must be called to provide the content item's
 * unique ID and type.
 *
 * To handle follow events, implement the [onEvent] function.
 */
abstract class FollowView : FrameLayout {
    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    private var controller: FollowUiHelper? = null

    private var pendingRequest: FollowUiHelper.Item? = null

    /**
     * Calling again with the same ID and type is a no-op, so changed title, subtitle or source for
     * that item are ignored.
     */
    fun bind(itemId: String, type: ContentType, title: String?, subtitle: String?, source: String?) {
        val last = pendingRequest
        if (last != null && last.itemId == itemId && last.followType == type) {
            return
        }

        pendingRequest = FollowUiHelper.Item(itemId, type).apply {
            this.title = title
            this.subtitle = subtitle
            this.source = source
        }
        val request = pendingRequest!!
        // Each new item gets a fresh helper, which replaces the previous controller once that one
        // has let go of the view and its observers.
        controller?.detach()
        controller = FollowUiHelper(request, object : FollowUiHelper.FollowListener {
            override fun onItem(item: FollowDbItem?) {
                this@FollowView.onEvent(item)
            }

            override fun onItemError(item: FollowUiHelper.Item, e: Throwable) {
                // Errors arriving while the view is detached are dropped.
                if (isAttachedToWindow) {
                    this@FollowView.onItemError(item, e)
                }
            }
        }).also {
            it.attachTo(this)
        }
    }

    /**
     * Called with the item reported by the follow helper, or null when no user is signed in.
     */
    protected abstract fun onEvent(item: FollowDbItem?)

    /**
     * Called when the follow helper reports an error while the view is attached.
     */
    internal open fun onItemError(item: FollowUiHelper.Item, e: Throwable) {
    }
}
