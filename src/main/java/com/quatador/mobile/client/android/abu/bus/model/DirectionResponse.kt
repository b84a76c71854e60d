package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName
import com.google.maps.model.Duration
import com.google.maps.model.EncodedPolyline
import com.google.maps.model.LatLng
import com.google.maps.model.StopDetails
import com.google.maps.model.TravelMode
import com.google.maps.model.Vehicle
import org.joda.time.DateTime

/**
 * Google Directions JSON reply. The Gson of MapsRetrofit reads the Maps model types (Duration,
 * LatLng, DateTime, EncodedPolyline, TravelMode, VehicleType) with the Maps client adapters.
 */
data class DirectionResponse(
    val status: String,
    @SerializedName("error_message") val errorMessage: String?,
    val routes: List<Routes>?
) {
    /**
     * One suggested route. fare stays null when the reply has no fare key, and legs may be null as
     * well.
     */
    data class Routes(
        val legs: List<Leg>?,
        val copyrights: String,
        val fare: Fare?
    ) {
        /**
         * value is the fare in currency units; text is the formatted fare.
         */
        data class Fare(
            val currency: String?,
            val value: Int?,
            val text: String?
        )

        /**
         * One leg from startAddress to endAddress. Its departure and arrival times are read as
         * Joda DateTime and are null when the reply omits them.
         */
        data class Leg(
            @SerializedName("departure_time") val departureTime: DateTime?,
            @SerializedName("arrival_time") val arrivalTime: DateTime?,
            val duration: Duration?,
            @SerializedName("start_address") val startAddress: String,
            @SerializedName("end_address") val endAddress: String,
            val steps: List<Step>?
        ) {
            /**
             * One instruction of a leg. htmlInstructions holds HTML markup rather than plain text,
             * and transitDetails is set only for transit steps.
             */
            data class Step(
                @SerializedName("travel_mode") val travelMode: TravelMode,
                @SerializedName("html_instructions") val htmlInstructions: String,
                val duration: Duration?,
                val polyline: EncodedPolyline?,
                @SerializedName("start_location") val startLocation: LatLng?,
                @SerializedName("end_location") val endLocation: LatLng?,
                @SerializedName("transit_details") val transitDetails: TransitDetails?
            ) {
                /**
                 * The line a transit step rides and the stops where it boards and leaves. numStops
                 * counts the stops between departureStop and arrivalStop.
                 */
                data class TransitDetails(
                    val line: Line?,
                    @SerializedName("num_stops") val numStops: Int?,
                    @SerializedName("departure_stop") val departureStop: StopDetails?,
                    @SerializedName("arrival_stop") val arrivalStop: StopDetails?
                ) {
                    /**
                     * lineName is the line's short name, e.g. the bus number "307".
                     */
                    data class Line(
                        @SerializedName("short_name") val lineName: String?,
                        val vehicle: Vehicle?
                    )
                }
            }
        }
    }
}
