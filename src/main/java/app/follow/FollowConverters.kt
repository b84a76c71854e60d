/*
 * Room type converters that store the FollowState, ContentType and NotificationFrequency enums as
 * their constant names and turn stored text back into constants.
 */
package app.follow

import androidx.room.TypeConverter
import app.model.ContentType
import app.model.NotificationFrequency

class FollowConverters {

    @TypeConverter
    fun fromFollowState (value: FollowState) = value.name
    @TypeConverter
    fun fromType (value: ContentType) = value.name
    @TypeConverter
    fun fromFrequency(value: NotificationFrequency) = value.name

    /**
     * The reverse converters throw IllegalArgumentException for text that matches no constant, so
     * renaming a constant breaks reading rows already stored.
     */
    @TypeConverter
    fun toFollowState (value: String) = enumValueOf<FollowState>(value)
    @TypeConverter
    fun toType (value: String) = enumValueOf<ContentType>(value)
    @TypeConverter
    fun toFrequency(value: String) = enumValueOf<NotificationFrequency>(value)
}
