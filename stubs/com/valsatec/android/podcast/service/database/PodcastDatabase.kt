// Stand-in for the podcast SDK's database (an outside SDK that no registry serves, and its Room schema is not here):
// the played episodes and the follow table, kept in memory for the process; only the members that
// podcast.playback.MediaPlaybackController and repository.PodcastRepository call.
package com.valsatec.android.podcast.service.database

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.follow.FollowDbItem
import app.follow.FollowDbItemDao
import app.follow.FollowState
import app.model.ContentType
import app.model.Episode

/**
 * Both DAOs here are hand-written over two in-memory LiveData lists rather than generated by Room.
 * Their suspend calls therefore run on the caller's thread, whereas Room moves them to its query
 * executor. A write made off the main thread is posted, so a read right after it, such as getById
 * or getAll().value, can still return the old list.
 */
class PodcastDatabase private constructor() {

    interface EpisodeDao {
        fun getAll(): LiveData<List<Episode>>
        fun upsert(episode: Episode)
        fun deleteAll()
    }

    private val episodes = MutableLiveData<List<Episode>>(emptyList())
    private val follows = MutableLiveData<List<FollowDbItem>>(emptyList())

    private fun <T> MutableLiveData<T>.set(value: T) =
        if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)

    private val episodeDao = object : EpisodeDao {
        override fun getAll(): LiveData<List<Episode>> = episodes
        override fun upsert(episode: Episode) = synchronized(this@PodcastDatabase) {
            episodes.set(listOf(episode) + episodes.value.orEmpty().filterNot { it.podcastId == episode.podcastId && it.episodeId == episode.episodeId })
        }
        override fun deleteAll() = episodes.set(emptyList())
    }

    private val followDao = object : FollowDbItemDao {
        private fun all() = follows.value.orEmpty()
        private fun change(block: (List<FollowDbItem>) -> List<FollowDbItem>) = synchronized(this@PodcastDatabase) { follows.set(block(all())) }

        override fun observeFollowed(count: Int, type: ContentType): LiveData<List<FollowDbItem>> = follows.map { list ->
            list.filter { it.type == type && it.isFollowed == FollowState.TRUE && it.displayName != null }
                .sortedByDescending { it.updateTime }.take(count)
        }
        override fun observeById(itemId: String, type: ContentType): LiveData<FollowDbItem?> =
            follows.map { list -> list.firstOrNull { it.id == itemId && it.type == type } }
        override suspend fun getById(itemId: String, type: ContentType) = all().firstOrNull { it.id == itemId && it.type == type }
        override suspend fun insertAll(items: Array<FollowDbItem>) =
            change { list -> list.filterNot { old -> items.any { it.id == old.id && it.type == old.type } } + items }
        override suspend fun deleteAll() = change { emptyList() }
        override suspend fun update(item: FollowDbItem) = insertAll(arrayOf(item))
        override suspend fun follow(itemId: String, type: ContentType, updateTime: Long) = change { list ->
            list.map { if (it.id == itemId && it.type == type) it.copy(count = it.count + 1, isFollowed = FollowState.TRUE, updateTime = updateTime) else it }
        }
        override suspend fun unfollow(itemId: String, type: ContentType, updateTime: Long) = change { list ->
            list.map { if (it.id == itemId && it.type == type) it.copy(count = maxOf(it.count - 1, 0), isFollowed = FollowState.FALSE, updateTime = updateTime) else it }
        }
        override suspend fun deleteByTypes(types: List<ContentType>) = change { list -> list.filterNot { it.type in types } }
    }

    fun episodeDao(): EpisodeDao = episodeDao

    fun followDbItemDao(): FollowDbItemDao = followDao

    companion object {
        @Volatile
        private var instance: PodcastDatabase? = null

        fun getInstance(context: Context): PodcastDatabase =
            instance ?: synchronized(this) { instance ?: PodcastDatabase().also { instance = it } }
    }
}
