/*
 * Defines the closed set of trip actions, each with a fixed type name from getTypeName, and lets
 * each travel through a Parcel. Most cases are singletons whose parcel form is a single int;
 * MrtType carries a target string and StopDelete a group id. No case writes its type name or any
 * other tag, so reading needs the concrete class, as Parcel.writeParcelable records it, and then
 * uses that class's CREATOR.
 */
package app.dialog

import android.os.Parcel
import android.os.Parcelable

// Singleton cases write a marker int; their creators read it back and return the instance.
sealed class TripType private constructor(private val typeName: String) : Parcelable {

    /**
     * Returns the string the case passed to the private constructor, for example "bus_route" for
     * BusRouteType; no two cases share a name.
     */
    fun getTypeName() = typeName

    object BikeType : TripType("bike") {
        /**
         * Zero tells Parcel that no file descriptors are written, which holds for every case here
         * since they write only an int or a string.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The 1 is read back and discarded by the creator below, so its value carries no data.
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BikeType> = object : Parcelable.Creator<BikeType> {
            override fun createFromParcel(parcel: Parcel): BikeType {
                // The marker must be consumed even though it is ignored, so the parcel position
                // moves past it and any later read starts on the next value.
                parcel.readInt()
                // Returning the object itself keeps one instance per case, so a restored BikeType
                // is == to the original and matches in a when.
                return BikeType
            }

            override fun newArray(size: Int): Array<BikeType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * CancelType and the singleton cases below repeat the BikeType pattern exactly: marker 1 out,
     * marker consumed in, same instance returned.
     */
    object CancelType : TripType("cancel") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CancelType> = object : Parcelable.Creator<CancelType> {
            override fun createFromParcel(parcel: Parcel): CancelType {
                parcel.readInt()
                return CancelType
            }

            override fun newArray(size: Int): Array<CancelType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * getTypeName gives "getoff_reminder" here, with an underscore, while HighSpeedRailType uses
     * "highspeedrail" without one; callers matching on strings must use these exact forms.
     */
    object GetOffReminderType : TripType("getoff_reminder") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GetOffReminderType> = object : Parcelable.Creator<GetOffReminderType> {
            override fun createFromParcel(parcel: Parcel): GetOffReminderType {
                parcel.readInt()
                return GetOffReminderType
            }

            override fun newArray(size: Int): Array<GetOffReminderType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object ArrivalReminderType : TripType("arrival_reminder") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ArrivalReminderType> = object : Parcelable.Creator<ArrivalReminderType> {
            override fun createFromParcel(parcel: Parcel): ArrivalReminderType {
                parcel.readInt()
                return ArrivalReminderType
            }

            override fun newArray(size: Int): Array<ArrivalReminderType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object BusRouteType : TripType("bus_route") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BusRouteType> = object : Parcelable.Creator<BusRouteType> {
            override fun createFromParcel(parcel: Parcel): BusRouteType {
                parcel.readInt()
                return BusRouteType
            }

            override fun newArray(size: Int): Array<BusRouteType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object HighSpeedRailType : TripType("highspeedrail") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<HighSpeedRailType> = object : Parcelable.Creator<HighSpeedRailType> {
            override fun createFromParcel(parcel: Parcel): HighSpeedRailType {
                parcel.readInt()
                return HighSpeedRailType
            }

            override fun newArray(size: Int): Array<HighSpeedRailType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Unlike the singletons, each MrtType is a new instance, and as a plain class it compares by
     * reference, so two MrtType("x") values are not equal; match it with is rather than ==.
     */
    class MrtType(val target: String) : TripType("mrt") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The target string is the whole parcel form; no marker int is written, so the creator
            // reads a string directly.
            out.writeString(target)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MrtType> = object : Parcelable.Creator<MrtType> {
                override fun createFromParcel(parcel: Parcel): MrtType {
                    // target is non-null, so the string written is never null; a parcel whose next
                    // value is not this string can make !! throw NullPointerException.
                    return MrtType(parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<MrtType?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    object PassByBusesType : TripType("passby_buses") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PassByBusesType> = object : Parcelable.Creator<PassByBusesType> {
            override fun createFromParcel(parcel: Parcel): PassByBusesType {
                parcel.readInt()
                return PassByBusesType
            }

            override fun newArray(size: Int): Array<PassByBusesType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object TrainType : TripType("train") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TrainType> = object : Parcelable.Creator<TrainType> {
            override fun createFromParcel(parcel: Parcel): TrainType {
                parcel.readInt()
                return TrainType
            }

            override fun newArray(size: Int): Array<TrainType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object BusInfoType : TripType("bus_info") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BusInfoType> = object : Parcelable.Creator<BusInfoType> {
            override fun createFromParcel(parcel: Parcel): BusInfoType {
                parcel.readInt()
                return BusInfoType
            }

            override fun newArray(size: Int): Array<BusInfoType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * ArrivalTimerType shares the arrival prefix with ArrivalReminderType but has its own name,
     * "arrival_timer", and its own CREATOR, so the two never read back as each other.
     */
    object ArrivalTimerType : TripType("arrival_timer") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ArrivalTimerType> = object : Parcelable.Creator<ArrivalTimerType> {
            override fun createFromParcel(parcel: Parcel): ArrivalTimerType {
                parcel.readInt()
                return ArrivalTimerType
            }

            override fun newArray(size: Int): Array<ArrivalTimerType?> {
                return arrayOfNulls(size)
            }
        }
    }

    object AddStopsType : TripType("add_stops") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AddStopsType> = object : Parcelable.Creator<AddStopsType> {
            override fun createFromParcel(parcel: Parcel): AddStopsType {
                parcel.readInt()
                return AddStopsType
            }

            override fun newArray(size: Int): Array<AddStopsType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * As a data class, StopDelete compares by groupId, so StopDelete(7) read back from a parcel
     * equals the StopDelete(7) that was written; its type name is "remove" for every group id.
     */
    data class StopDelete(val groupId: Int) : TripType("remove") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The group id replaces the marker int, so the creator reads it as the constructor
            // argument rather than discarding it.
            out.writeInt(groupId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<StopDelete> = object : Parcelable.Creator<StopDelete> {
                override fun createFromParcel(parcel: Parcel): StopDelete {
                    // Reads exactly one int, matching the single writeInt above; a negative or
                    // zero id round-trips unchanged since no range is checked.
                    return StopDelete(parcel.readInt())
                }

                override fun newArray(size: Int): Array<StopDelete?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * RoutePlanningType reads as "route_planning"; a new case needs a distinct name and its own
     * CREATOR, as every case here carries one.
     */
    object RoutePlanningType : TripType("route_planning") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<RoutePlanningType> = object : Parcelable.Creator<RoutePlanningType> {
            override fun createFromParcel(parcel: Parcel): RoutePlanningType {
                parcel.readInt()
                return RoutePlanningType
            }

            override fun newArray(size: Int): Array<RoutePlanningType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * MapType2 is the last singleton; its name is "map", and it follows the same marker-int round
     * trip as BikeType.
     */
    object MapType2 : TripType("map") {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MapType2> = object : Parcelable.Creator<MapType2> {
            override fun createFromParcel(parcel: Parcel): MapType2 {
                parcel.readInt()
                return MapType2
            }

            override fun newArray(size: Int): Array<MapType2?> {
                return arrayOfNulls(size)
            }
        }
    }
}
