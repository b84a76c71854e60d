/*
 * Describes a transit route with its ordered paths and passes it through a Parcel by nesting Path2
 * and Stop parcels. Paths are looked up by pathId for their names, and routes sort by category,
 * then sequence, then name. A companion builds placeholder routes for keys whose data is not at
 * hand.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

@Immutable
data class Route(
    val provider: String,
    val hashMd5: String,
    val routeKey: Int,
    val routeId: Int,
    val routeName: String,
    val description: String,
    val category: String,
    val sequence: Int,
    val pathList: ImmutableList<Path2> = persistentListOf(),
    val remoteRoutePrefId: Int = 0
) : Parcelable, Comparable<Route> {
    fun getPathName(pathId: Int): String {
        // Delegates to findPathName with a fixed fallback text for a pathId that is not in
        // pathList.
        return findPathName(pathId, "\u8acb\u91cd\u65b0\u52a0\u5165")
    }

    fun findPathName(pathId: Int, defaultPathName: String): String {
        // The first path with a matching pathId wins; an empty pathList or no match returns the
        // default.
        return pathList.firstOrNull { it.pathId == pathId }?.pathName ?: defaultPathName
    }

    // Ordered by category, then sequence, then route name
    override fun compareTo(other: Route): Int {
        // For example, two routes in the same category with sequences 3 and 5 give -2, so the
        // route with sequence 3 sorts first.
        return if (category == other.category) {
            if (sequence == other.sequence) routeName.compareTo(other.routeName)
            else sequence - other.sequence
        } else category.compareTo(other.category)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields go out in constructor order with pathList second to last, and the Parcel constructor
     * reads them back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(provider)
        parcel.writeString(hashMd5)
        parcel.writeInt(routeKey)
        parcel.writeInt(routeId)
        parcel.writeString(routeName)
        parcel.writeString(description)
        parcel.writeString(category)
        parcel.writeInt(sequence)
        // Each Path2 in turn writes its own stop list, so the whole route tree goes out in one
        // pass.
        parcel.writeTypedList(pathList)
        parcel.writeInt(remoteRoutePrefId)
    }

    /**
     * A null string read from the Parcel becomes an empty string, so none of the string properties
     * is ever null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(), //provider
        parcel.readString().orEmpty(), //hashMd5
        parcel.readInt(), //routeKey
        parcel.readInt(), //routeId
        parcel.readString().orEmpty(), //routeName
        parcel.readString().orEmpty(), //description
        parcel.readString().orEmpty(), //category
        parcel.readInt(), //sequence
        parcel.run {
            val pathList = ArrayList<Path2>()
            readTypedList(pathList, Path2.CREATOR)
            pathList
        }.toImmutableList(),
        parcel.readInt() //remoteRoutePrefId
    )

    companion object RouteCompanion {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Route> {
            override fun createFromParcel(parcel: Parcel): Route {
                return Route(parcel)
            }

            override fun newArray(size: Int): Array<Route?> {
                return arrayOfNulls(size)
            }
        }

        // Fills only routeKey and marks the other numbers -1. The path list is empty, so every
        // findPathName call returns the given default.
        fun createPlaceholder(routeKey: Int): Route {
            return Route(
                "",
                "",
                routeKey,
                -1,
                "[路線異動]",
                "",
                "",
                -1
            )
        }
    }
}
