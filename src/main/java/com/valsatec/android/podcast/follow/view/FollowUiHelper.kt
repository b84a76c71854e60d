/*
 * Ties the observation of one followed item's LiveData to a view's window attachment and to the
 * signed-in user. attachTo registers an attach listener and starts observing, and attaching to the
 * window also subscribes to user identity changes. A user with an empty id or the guest id stops
 * the item observation and reports null, while any other user restarts it. Each switch cancels the
 * pending start or remove job and launches a coroutine that fetches the item's LiveData from the
 * repository, then adds or removes itemObserver on the main thread. Failures in these coroutines
 * go to the listener's onItemError.
 */
package com.valsatec.android.podcast.follow.view

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import content.ContentType
import app.follow.FollowDbItem
import repository.PodcastRepository
import user.UserState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FollowUiHelper(val item: Item, val listener: FollowListener? = null) {

    /**
     * Only itemId and followType take part in equals, hashCode and copy. The body vars title,
     * subtitle and source are read again each time a job calls getFollowItem.
     */
    data class Item(val itemId: String, val followType: ContentType) {
        var title: String? = null
        var subtitle: String? = null
        var source: String? = null
    }

    interface FollowListener {
        fun onItem(item: FollowDbItem?)
        fun onItemError(item: Item, error: Throwable)
    }

    /**
     * attachTo must run before detach or any state change, because both read this lateinit field.
     */
    private lateinit var attachView: View

    /**
     * At most one start job and one remove job are kept, and launching either cancels the other.
     */
    private var startJob: Job? = null
    private var removeJob: Job? = null

    enum class ObserveState {
        OBSERVE, UNOBSERVE
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            PodcastRepository.userIdentityLiveData().observeForever(stateObserver)
            updateObserveState(ObserveState.OBSERVE)
        }

        override fun onViewDetachedFromWindow(v: View) {
            PodcastRepository.userIdentityLiveData().removeObserver(stateObserver)
            updateObserveState(ObserveState.UNOBSERVE)
            // The listener removes itself, so a later reattach of the same view does nothing until
            // attachTo is called again.
            attachView.removeOnAttachStateChangeListener(this)
        }
    }

    fun attachTo(view: View) {
        attachView = view
        view.addOnAttachStateChangeListener(attachListener)
        // Observation starts at once, even before the view is attached. A later attach restarts it
        // and cancels this first job.
        updateObserveState(ObserveState.OBSERVE)
    }

    /**
     * Does what a detach of the view does: the observers are removed and the view is let go.
     */
    fun detach() = attachListener.onViewDetachedFromWindow(attachView)

    private val stateObserver = Observer<UserState> { state ->
        onStateChanged(state)
    }

    private val itemObserver = Observer<FollowDbItem?> { dbItem ->
        onItemChanged(dbItem)
    }

    private fun onStateChanged(state: UserState) {
        // A state with id "abc" observes, while a null id, an empty id or the guest id unobserves.
        val valid = !state.id.isNullOrEmpty() && state.id != UserState.guest.id
        if (valid) {
            updateObserveState(ObserveState.OBSERVE)
        } else {
            updateObserveState(ObserveState.UNOBSERVE)
            // onItem(null) only comes from this path, so the listener can clear its UI when the
            // user is gone.
            listener?.onItem(null)
        }
    }

    private fun onItemChanged(dbItem: FollowDbItem?) {
        // Values for another id, or null values, are dropped here.
        if (dbItem?.id == item.itemId) {
            listener?.onItem(dbItem)
        }
    }

    private fun updateObserveState(state: ObserveState) {
        when (state) {
            ObserveState.OBSERVE -> {
                removeJob?.cancel()
                removeJob = null
                startJob?.cancel()
                startJob = startObserveItem()
            }
            ObserveState.UNOBSERVE -> {
                startJob?.cancel()
                startJob = null
                removeJob?.cancel()
                removeJob = removeObserveItem()
            }
        }
    }

    // Prefers the view tree's lifecycle owner, then the view itself, else the global scope.
    private fun scopeForLifecycle(): CoroutineScope {
        val defaultOwner = (attachView as? LifecycleOwner?)
        val autoOwner = attachView.findViewTreeLifecycleOwner()
        // The view tree owner wins even when the view itself is a LifecycleOwner.
        return if (autoOwner != null) {
            autoOwner.lifecycleScope
        } else defaultOwner?.lifecycleScope ?: GlobalScope
    }

    private fun removeObserveItem(): Job {
        return scopeForLifecycle().launch(RemoveItemExceptionHandler(this@FollowUiHelper)) {
            val data = PodcastRepository.getFollowItem(item.itemId, item.followType, item.title, item.subtitle, item.source)
            // Observers are added and removed on the main thread, while the repository call runs
            // on the scope's own dispatcher.
            withContext(Dispatchers.Main) {
                data.removeObserver(itemObserver)
            }
        }
    }

    private fun startObserveItem(): Job {
        return scopeForLifecycle().launch(StartItemExceptionHandler(this@FollowUiHelper)) {
            val data = PodcastRepository.getFollowItem(item.itemId, item.followType, item.title, item.subtitle, item.source)
            withContext(Dispatchers.Main) {
                data.observeForever(itemObserver)
            }
        }
    }

    /**
     * Both handlers behave the same and report the helper's item with the exception; cancelling a
     * job does not reach them.
     */
    private class StartItemExceptionHandler(private val helper: FollowUiHelper) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
            CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            helper.listener?.onItemError(helper.item, exception)
        }
    }

    private class RemoveItemExceptionHandler(private val helper: FollowUiHelper) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
            CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            helper.listener?.onItemError(helper.item, exception)
        }
    }

}
