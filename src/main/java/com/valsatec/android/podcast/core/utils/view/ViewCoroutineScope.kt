/*
 * Coroutine scope bound to a view's window attachment, running on the main dispatcher under a
 * supervisor job so one failing child does not cancel its siblings.
 */
package com.valsatec.android.podcast.core.utils.view

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import resources.R
import kotlin.coroutines.CoroutineContext

internal class ViewCoroutineScope : CoroutineScope, View.OnAttachStateChangeListener {
    private val scope = SupervisorJob() + Dispatchers.Main

    override val coroutineContext: CoroutineContext
        get() = scope

    override fun onViewAttachedToWindow(view: View) = Unit

    /**
     * Detaching cancels all work, unregisters this listener and clears the tag, so the next
     * getCoroutineScope call builds a fresh scope.
     */
    override fun onViewDetachedFromWindow(view: View) {
        coroutineContext.cancel()
        view.removeOnAttachStateChangeListener(this)
        view.setTag(R.id.YM6_coroutine_scope, null)
    }
}
