/*
 * Holds a cached list of favorite groups, exposes it as LiveData, and sends each edit through a
 * delegate that is created on first use. Each public operation gets the delegate from getDelegate,
 * which builds it from the fetched migration status, and runs the matching delegate call. The
 * returned list goes into groupsData with a Loaded status, then refreshCallback fires and the
 * outcome is wrapped in a Result. The result LiveData mirrors groupsData through a mediator that
 * trims it to the first group unless updating is set. reset and a hard reload drop the delegate,
 * so the next call builds a new one.
 */
package app.favorites3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.api.MigrationStatusApi
import app.context.ContextHolder
import app.theme.ThemeAccessor
import app.res.R
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import kotlinx.coroutines.withContext

/**
 * Subclasses supply createDelegate and may override refreshCallback; Group and Item are only
 * passed between callers and the delegate here.
 */
abstract class FavoriteService<Group, Item> {

    /**
     * Read on each groupsData emission, not when it changes: flipping it alone does not re-emit
     * result, so new trimming applies only at the next publish.
     */
    var updating = false

    /**
     * Cached between calls; null means the next getDelegate call builds a new one. reset and
     * reload(hard = true) clear it.
     */
    private var delegate: FavoriteDelegate<Group, Item>? = null

    /**
     * Context that the suspend writers switch into before setting groupsData.
     */
    private val scope = ThemeAccessor.getMainDispatcher()

    /**
     * Starts empty with NotLoadYet so observers have a value before any load.
     */
    private val groupsData = MutableLiveData(PreferenceResult(emptyList<Group>(), PreferenceStatus.NotLoadYet))

    /**
     * Called after each successful edit, after a non-silent reload and on reset; the default does
     * nothing.
     */
    open val refreshCallback: () -> Unit = {}

    /**
     * all groups while [updating] is set, otherwise only the first group
     */
    val result: LiveData<PreferenceResult<List<Group>>>

    init {
        val mediator = MediatorLiveData<PreferenceResult<List<Group>>>()
        // As a MediatorLiveData source this runs only while result has an active observer.
        // Example: three groups with updating false emit a one-element list holding the first
        // group, while an empty list emits an empty list with the same status.
        mediator.addSource(groupsData) { preferenceResult ->
            if (updating) {
                mediator.value = preferenceResult
            } else {
                val group = preferenceResult.data.firstOrNull() ?: run {
                    mediator.value = PreferenceResult(emptyList(), preferenceResult.status)
                    return@addSource
                }
                mediator.value = PreferenceResult(listOf(group), preferenceResult.status)
            }
        }
        result = mediator
    }

    /**
     * Declared explicitly so the class has a no-argument constructor; the init block above runs as
     * part of it.
     */
    constructor()

    /**
     * useSqlite receives the migration status fetched in getDelegate.
     */
    abstract fun createDelegate(useSqlite: Boolean): FavoriteDelegate<Group, Item>

    abstract class FavoriteDelegate<Group, Item> {

        abstract val typeName: String

        open val title: String = ContextHolder.context.getString(R.string.favorite_title)

        // Returned rather than thrown so each default method can throw it; the message joins
        // typeName and the method label.
        private suspend fun notImplemented(method: String): PreferenceException {
            return PreferenceException.notImplementException("${typeName} ${method}")
        }

        /**
         * add an item to a group, return modified data
         */
        open suspend fun addItem(item: Item, group: Int): List<Group> {
            // Every default delegate operation throws like this, and the service wrappers turn
            // that into Result.failure.
            throw notImplemented("addItemToGroup")
        }

        /**
         * create a new group and add items to it, return modified data
         */
        open suspend fun addItemsToNewGroup(items: List<Item>, group: String): List<Group> {
            throw notImplemented("addItemsToNewGroup")
        }

        /**
         * create a group, return modified data and the group just added
         */
        open suspend fun createGroup(name: String): Pair<List<Group>, Group> {
            throw notImplemented("createGroup")
        }

        /**
         * used by reload, return the loaded data
         */
        open suspend fun createEmptyGroup(): List<Group> {
            throw notImplemented("createGroup")
        }

        /**
         * remove multiple groups, return modified data
         */
        open suspend fun removeGroups(groups: IntArray): List<Group> {
            throw notImplemented("removeGroups")
        }

        /**
         * remove an item from a group, return modified data
         */
        open suspend fun removeItem(item: Item, group: Int): List<Group> {
            throw notImplemented("removeItem")
        }

        /**
         * remove items from a group, return modified data
         */
        open suspend fun removeItems(group: List<Item>, groupSelect: Int) : List<Group> {
            throw notImplemented("removeItems")
        }

        /**
         * rename a selected group, return modified data
         */
        open suspend fun renameGroup(newTitle: String, groupIndex: Int): List<Group> {
            throw notImplemented("renameGroup")
        }

        /**
         * reorder the groups, return modified data
         */
        open suspend fun reorderGroup(newIndexes: IntArray): List<Group> {
            throw notImplemented("reorderGroup")
        }

        /**
         * reorder the items of a selected group, return modified data
         */
        open suspend fun reorderGroupItem(newIndexes: IntArray, groupIndex: Int): List<Group> {
            throw notImplemented("reorderGroupItem")
        }

        /**
         * replace an item to a new one in a group
         */
        open suspend fun updateItem(old: Item, new: Item, groupIndex: Int) : List<Group> {
            throw notImplemented("updateItem")
        }

    }

    /**
     * get or create the delegate
     */
    private suspend fun getDelegate(): FavoriteDelegate<Group, Item> {
        delegate?.let {
            return it
        }
        // The migration status is fetched only when no delegate is cached, so a later change is
        // seen only after reset or a hard reload.
        val createdDelegate = createDelegate(MigrationStatusApi.fetchMigrationStatus())
        delegate = createdDelegate
        return createdDelegate
    }

    /**
     * reload the groups from the delegate;
     * hard drops the current delegate first, silent skips the refresh callback
     */
    suspend fun reload(hard: Boolean = false, silent: Boolean = false): Result<List<Group>> {
        // Observers see an empty Loading list first; if the delegate call then throws, groupsData
        // stays at that empty Loading value.
        updateGroupsSynchronously(emptyList(), PreferenceStatus.Loading)
        if (hard) {
            // Forces getDelegate to fetch the migration status again and build a new delegate.
            delegate = null
        }
        return try {
            // createEmptyGroup is the delegate's load call; its list is published as Loaded.
            getDelegate().createEmptyGroup().also {
                updateGroupsSynchronously(it)
                if (!silent) {
                    refreshCallback()
                }
            }.let {
                Result.success(it)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun updateGroupsSynchronously(data: List<Group>, preferenceStatus: PreferenceStatus = PreferenceStatus.Loaded) {
        // Switches into scope before writing, so the caller's coroutine context does not decide
        // where setValue runs.
        withContext(scope) {
            groupsData.value = PreferenceResult(data, preferenceStatus)
        }
    }

    private suspend fun updateGroupsSynchronously(block: suspend ()->List<Group>) : Result<List<Group>> {
        return try {
            // If block throws, nothing is published and the exception comes back as a failure. An
            // exception from refreshCallback also becomes a failure, but only after the new data
            // has been published.
            val data = block()
            updateGroupsSynchronously(data)
            refreshCallback()
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * clear the groups and the delegate
     */
    fun reset() {
        // Unlike the suspend writers, this sets the value on the calling thread, which LiveData
        // requires to be the main thread.
        groupsData.value = PreferenceResult(emptyList(), PreferenceStatus.NotLoadYet)
        delegate = null
        refreshCallback()
    }

    suspend fun addItem(item: Item, group: Int): Result<List<Group>> {
        // Same pattern for each edit below: the delegate computes the modified list, which
        // replaces groupsData as a whole.
        return updateGroupsSynchronously {
            getDelegate().addItem(item, group)
        }
    }

    suspend fun addItemsToNewGroup(items: List<Item>, group: String): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().addItemsToNewGroup(items, group)
        }
    }

    suspend fun createGroup(name: String): Result<Group> {
        return try {
            // Kept apart from the block wrapper because the caller gets the new group, not the
            // list. The list in first is still published and the callback fired in the same order.
            getDelegate().createGroup(name).let {
                updateGroupsSynchronously(it.first)
                refreshCallback()
                Result.success(it.second)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun removeGroups(group: IntArray): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().removeGroups(group)
        }
    }

    suspend fun removeItem(item: Item, group: Int): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().removeItem(item, group)
        }
    }

    suspend fun removeItems(items: List<Item>, group: Int): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().removeItems(items, group)
        }
    }

    suspend fun renameGroup(newTitle: String, groupIndex: Int): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().renameGroup(newTitle, groupIndex)
        }
    }

    suspend fun reorderGroup(newIndexes: IntArray): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().reorderGroup(newIndexes)
        }
    }

    suspend fun reorderGroupItem(newIndexes: IntArray, groupIndex: Int): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().reorderGroupItem(newIndexes, groupIndex)
        }
    }

    suspend fun updateItem(old: Item, new: Item, groupIndex: Int): Result<List<Group>> {
        return updateGroupsSynchronously {
            getDelegate().updateItem(old, new, groupIndex)
        }
    }

}
