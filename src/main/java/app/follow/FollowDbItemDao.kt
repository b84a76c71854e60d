package app.follow

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.model.ContentType

@Dao
interface FollowDbItemDao {

    /**
     * Matches the stored enum name of FollowState.TRUE; rows without displayName are skipped,
     * newest first.
     */
    @Query("SELECT * FROM FollowDbItem WHERE type=:type AND isFollowed=\"TRUE\" AND displayName IS NOT NULL ORDER BY updateTime DESC LIMIT :count")
    fun observeFollowed(count: Int, type: ContentType): LiveData<List<FollowDbItem>>

    @Query("SELECT * FROM FollowDbItem WHERE id=:itemId AND type=:type")
    fun observeById(itemId: String, type: ContentType): LiveData<FollowDbItem?>

    @Query("SELECT * FROM FollowDbItem WHERE id=:itemId AND type=:type")
    suspend fun getById(itemId: String, type: ContentType): FollowDbItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: Array<FollowDbItem>)

    @Query("DELETE FROM FollowDbItem")
    suspend fun deleteAll()

    @Update
    suspend fun update(item: FollowDbItem)

    /**
     * Updates [FollowDbItem] of given [itemId] to be followed and increases this item's count.
     * Returns the previous [FollowDbItem] or null if it was not saved to database before.
     */
    @Transaction
    suspend fun followAndGetPreviousState(itemId: String, type: ContentType, updateTime: Long = System.currentTimeMillis()): FollowDbItem? {
        // Read inside the transaction before updating, so the caller sees the count and state
        // prior to this change.
        val previousState = getById(itemId, type)
        follow(itemId, type, updateTime)
        return previousState
    }

    /**
     * Only updates an existing row; with no row for id and type nothing changes and nothing is
     * inserted.
     */
    @Query("UPDATE FollowDbItem SET count=count+1, isFollowed=\"TRUE\", updateTime=:updateTime WHERE id=:itemId AND type=:type")
    suspend fun follow(itemId: String, type: ContentType, updateTime: Long)

    /**
     * Updates [FollowDbItem] of given [itemId] to be unfollowed and decreases this item's count, not below zero.
     * Returns the previous [FollowDbItem] or null if it was not saved to database before.
     */
    @Transaction
    suspend fun unfollowAndGetPreviousState(itemId: String, type: ContentType, updateTime: Long = System.currentTimeMillis()): FollowDbItem? {
        val previousState = getById(itemId, type)
        unfollow(itemId, type, updateTime)
        return previousState
    }

    /**
     * MAX keeps count from going negative, e.g. 0 stays 0 instead of becoming -1.
     */
    @Query("UPDATE FollowDbItem SET count=MAX(count-1, 0), isFollowed=\"FALSE\", updateTime=:updateTime WHERE id=:itemId AND type=:type")
    suspend fun unfollow(itemId: String, type: ContentType, updateTime: Long)

    @Query("DELETE FROM FollowDbItem WHERE type in (:types)")
    suspend fun deleteByTypes(types: List<ContentType>)

    companion object ClearTriggerSql {
        // Cutoff is fixed when the string is built, not when the trigger fires; rows with
        // updateTime 0 or less are never deleted.
        fun buildClearOutdatedSql(retentionMillis: Long): String {
            // Insert trigger that deletes items updated before the cutoff computed here
            return """CREATE TRIGGER clear_up_outdated_items AFTER INSERT ON FollowDbItem
                    BEGIN
                      DELETE FROM FollowDbItem WHERE updateTime > 0 AND updateTime < ${System.currentTimeMillis() - retentionMillis};
                    END;
            """.trimMargin()
        }
    }
}
