/*
 * Carries analytics identifiers for the migration flow and parcels them by hand: the two enums
 * travel as their names and the three event names as nullable strings, read back in the same
 * order.
 */
package favorites.migration

import analytics.AnalyticsEvent
import analytics.LogSource
import android.os.Parcel
import android.os.Parcelable

data class MigrationI13NPayload(
    val spaceId: LogSource,
    val screenName: AnalyticsEvent,
    private val eventNameFirstIn: String?,
    val eventNameDataOverLimit: String?,
    val eventNameMigrateFail: String?,

) : Parcelable {
    /**
     * Parcel fields are positional, so this write order must match the read order in
     * PayloadCreator.createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(spaceId.name)
        dest.writeString(screenName.name)
        dest.writeString(eventNameFirstIn)
        dest.writeString(eventNameDataOverLimit)
        dest.writeString(eventNameMigrateFail)

    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MigrationI13NPayload> = PayloadCreator()

    }

    class PayloadCreator : Parcelable.Creator<MigrationI13NPayload> {
        override fun createFromParcel(parcel: Parcel): MigrationI13NPayload {
            // valueOf turns each stored name back into its enum constant.
            return MigrationI13NPayload(
                LogSource.valueOf(parcel.readString()!!),
                AnalyticsEvent.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<MigrationI13NPayload?> {
            return arrayOfNulls(size)
        }
    }

}
