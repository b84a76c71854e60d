package com.valsatec.android.podcast.core.utils.view

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import resources.R

/**
 * The lifecycle-aware [CoroutineScope] to every [View]. Will be cancelled if the current view is
 * detached from the window.
 */
fun View.getCoroutineScope(): CoroutineScope =
    getTag(R.id.YM6_coroutine_scope) as? CoroutineScope
        ?: ViewCoroutineScope().also {
            // A detached view would never deliver the detach callback, so the new scope is
            // cancelled at once and not cached.
            if (isAttachedToWindow) {
                addOnAttachStateChangeListener(it)
                setTag(R.id.YM6_coroutine_scope, it)
            } else {
                it.cancel()
            }
        }
