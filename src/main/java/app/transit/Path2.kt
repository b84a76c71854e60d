/*
 * Holds one path of a route, with its ordered stops, and lets it cross a Parcel. writeToParcel and
 * the Parcel constructor must list the fields in the same order. The stop list is rebuilt through
 * Stop.CREATOR and then made immutable.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

data class Path2(
    val routeKey: Int,
    val pathId: Int,
    val pathName: String,
    val stopList: ImmutableList<Stop> = persistentListOf()
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Path(routeKey=${routeKey}, pathId=${pathId}, pathName=${pathName}, stopList=${stopList})"
    }

    /**
     * This write order is read back by the Parcel constructor below, so reordering either side
     * misaligns every field after the change.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(routeKey)
        parcel.writeInt(pathId)
        parcel.writeString(pathName)
        // Each Stop is written through its own writeToParcel, and the list length goes first.
        parcel.writeTypedList(stopList)
    }

    /**
     * A null pathName read from the Parcel becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(), //routeKey
        parcel.readInt(), //pathId
        parcel.readString().orEmpty(),
        parcel.run {
            // readTypedList fills a mutable list, which is then converted, because the property
            // holds an ImmutableList.
            val stopList = ArrayList<Stop>()
            readTypedList(stopList, Stop.CREATOR)
            stopList
        }.toImmutableList()
    )

    companion object PathCompanion {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Path2> {
            override fun createFromParcel(parcel: Parcel): Path2 {
                return Path2(parcel)
            }

            override fun newArray(size: Int): Array<Path2?> {
                return arrayOfNulls(size)
            }
        }
    }
}
