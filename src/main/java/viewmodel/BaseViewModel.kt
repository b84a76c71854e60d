package viewmodel

import android.app.Application
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.discover.model.ListItem
import podcast.playback.MediaPlaybackController

/**
 * A podcast list page: its rows, rebuilt by refreshItems whenever the player's metadata or state changes, and the
 * media service connection, handed to onConnected once it is up (the list is observed by then).
 */
abstract class BaseViewModel(
    protected val application: Application,
    private val connection: MediaPlaybackController
) : ViewModel() {

    private val items = MediatorLiveData<List<ListItem>>()
    private val playing = MutableLiveData(false)

    /** A failed action (play, follow) that the page tells the user about. */
    val actionError = MutableLiveData<Throwable>()

    init {
        items.addSource(connection.connected) { if (it == true) onConnected(connection) }
        items.addSource(connection.metadata) { refreshItems() }
        items.addSource(connection.playbackState) { refreshItems() }
    }

    fun listItems(): MediatorLiveData<List<ListItem>> = items

    fun isPlaying(): LiveData<Boolean> = playing

    fun mediaMetadata(): LiveData<MediaMetadataCompat> = connection.metadata

    fun playbackState(): LiveData<PlaybackStateCompat> = connection.playbackState

    fun controller() = connection

    protected fun markPlaying() = playing.postValue(true)

    protected fun markNotPlaying() = playing.postValue(false)

    abstract fun refreshItems()

    abstract fun onConnected(connection: MediaPlaybackController)
}
