/*
 * Pairs a Route with a favorite flag and passes both through a Parcel. The route's fields are
 * written first and the flag last, so reading must use the same order.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable

data class FavoriteRoute(
    val route: Route,
    val isFavorite: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The route is written inline with no marker, so createFromParcel must read it back before
        // the flag.
        route.writeToParcel(out, flags)
        out.writeInt(if (isFavorite) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FavoriteRoute> {
            override fun createFromParcel(parcel: Parcel): FavoriteRoute {
                // The route is read first, then the flag int; any nonzero value counts as
                // favorite.
                return FavoriteRoute(Route.CREATOR.createFromParcel(parcel), parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<FavoriteRoute?> {
                return arrayOfNulls(size)
            }
        }
    }
}
