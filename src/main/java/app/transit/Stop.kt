/*
 * Describes one stop on a route path, with its position and place in the sequence. It is written
 * to an Android Parcel in a fixed field order that StopCreator reads back in that same order.
 * Stops are ordered by route, then path, then sequence.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable

data class Stop(
    val provider: String,
    val routeKey: Int,
    val routeName: String,
    val pathId: Int,
    val pathName: String,
    val stopId: Int,
    val stopName: String,
    val sequence: Int,
    val lon: Double,
    val lat: Double,
    val transferInfo: String = "",
    val remoteStopPrefId: Int = 0,
) : Parcelable, Comparable<Stop> {
    /**
     * Stops with different routeKey values are ordered by the text of routeName. Within the same
     * key, pathId decides, then sequence; for example, sequence 3 against 7 returns -4, so the
     * first stop sorts earlier.
     */
    override fun compareTo(other: Stop): Int {
        // Sort by route name
        if (routeKey != other.routeKey) return routeName.compareTo(other.routeName)
        // Then by path id
        if (pathId != other.pathId) return pathId - other.pathId
        /* Sort by sequence */
        return (sequence - other.sequence)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(provider)
        out.writeInt(routeKey)
        out.writeString(routeName)
        out.writeInt(pathId)
        out.writeString(pathName)
        out.writeInt(stopId)
        out.writeString(stopName)
        out.writeInt(sequence)
        out.writeDouble(lon)
        out.writeDouble(lat)
        // transferInfo is always written as a non-null string, which lets createFromParcel read it
        // back with a non-null assertion.
        out.writeString(transferInfo)
        out.writeInt(remoteStopPrefId)
    }

    class StopCreator : Parcelable.Creator<Stop> {
        override fun createFromParcel(parcel: Parcel): Stop {
            // The arguments follow the exact order used in writeToParcel; reordering only one side
            // would shift every later field.
            return Stop(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Stop?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = StopCreator()
    }
}
