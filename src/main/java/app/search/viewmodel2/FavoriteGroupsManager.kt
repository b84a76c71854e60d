/*
 * Passes clearing, removal of one group by id, and suspending id loading straight to the
 * favorite-group repository, with no logic of its own.
 */
package app.search.viewmodel2

import app.repository.FavoriteGroupRepository

class FavoriteGroupsManager(
    private val repository: FavoriteGroupRepository = FavoriteGroupRepository()
) {
    fun clear() = repository.clear()

    fun removeGroup(groupId: Int) = repository.removeGroup(groupId)

    suspend fun loadGroupIds(): List<Int> = repository.getGroupIds()
}
