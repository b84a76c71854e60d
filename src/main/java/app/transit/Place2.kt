/*
 * Holds a named map point with its routes and stops, writes it to an Android Parcel and rebuilds
 * it through CREATOR, and sorts lists of places by straight-line distance from a coordinate.
 * writeToParcel and createFromParcel must keep the same field order: name, lat, lon, route count
 * then routes, stop count then stops.
 */
package app.transit

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Immutable
import java.util.Locale

@Immutable
data class Place2(
    val name: String,
    val lat: Double,
    val lon: Double,
    val routes: List<Route>,
    val stops: List<Stop>,
) : Parcelable {
    fun key(): String {
        // The key joins name, then lon, then lat, each formatted with "%f" under the device
        // locale, so the decimal separator depends on the locale and the values are rounded to six
        // digits; for example name "A", lon 121.5, lat 25.0 gives "A121.50000025.000000" in an
        // English locale.
        return String.format(Locale.getDefault(), "%s%f%f", name, lon, lat)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeDouble(lat)
        out.writeDouble(lon)
        // Each list is written as its size followed by its items, so the reader knows how many to
        // read back.
        out.writeInt(routes.size)
        for (r in routes) r.writeToParcel(out, flags)
        out.writeInt(stops.size)
        for (s in stops) s.writeToParcel(out, flags)
    }

    override fun toString(): String {
        return "TheLocation(name=$name, lat=$lat, lon=$lon, routes=$routes, stops=$stops)"
    }

    class PlaceCreator : Parcelable.Creator<Place2> {
        override fun createFromParcel(parcel: Parcel): Place2 {
            val s = Place2(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                (0 until parcel.readInt()).map { Route.CREATOR.createFromParcel(parcel) },
                (0 until parcel.readInt()).map { Stop.CREATOR.createFromParcel(parcel) }
            )
            return s
        }

        override fun newArray(size: Int): Array<Place2?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = PlaceCreator()
        fun sortByDistance(locations: List<Place2>, lon: Double, lat: Double): List<Place2> {
            // The arguments come as lon then lat, unlike the constructor's lat then lon.
            val location = Location("")
            location.latitude = lat
            location.longitude = lon
            return locations.sortedWith(DistanceComparator(location))
        }

        private class DistanceComparator(val location: Location) : Comparator<Place2> {
            override fun compare(p1: Place2?, p2: Place2?): Int {
                return if (p1 == null || p2 == null) 0
                else {
                    val l1 = Location("")
                    l1.latitude = p1.lat
                    l1.longitude = p1.lon
                    val l2 = Location("")
                    l2.latitude = p2.lat
                    l2.longitude = p2.lon
                    val dis1 = location.distanceTo(l1)
                    val dis2 = location.distanceTo(l2)
                    // Orders by distance in metres from the reference point, so nearer places come
                    // first; a null entry compares as equal to anything.
                    if (dis1 < dis2) -1 else if (dis1 > dis2) 1 else 0
                }
            }

        }
    }
}
