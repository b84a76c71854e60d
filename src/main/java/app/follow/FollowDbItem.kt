/*
 * Room entity holding one followable item with its display data, follow count, follow state,
 * notification frequency and last update time.
 */
package app.follow

import androidx.room.Entity
import app.model.ContentType
import app.model.NotificationFrequency

/**
 * The composite key lets the same id exist once for each ContentType.
 */
@Entity(primaryKeys = ["id", "type"])
data class FollowDbItem(
    val id: String,
    val type: ContentType,
    val displayName: String?,
    val alias: String?,
    val imageUrl: String?,
    val count: Int,
    val isFollowed: FollowState,
    val notificationFrequency: NotificationFrequency,
    val updateTime: Long,
)
