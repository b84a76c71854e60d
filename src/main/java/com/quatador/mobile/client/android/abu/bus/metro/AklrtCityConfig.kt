/*
 * Supplies the ticket choices for the METRO_CITY_AKLRT config: a full-price entry and a half-price
 * entry. The starting choice is set at construction from an enum constant name. After that, only
 * the base class's selectIndex changes it. The display payload pairs a fixed event name with the
 * chosen entry's apiValue.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.metro.MetroCityConfig.DisplayPayload
import com.quatador.mobile.client.android.abu.bus.metro.MetroCityConfig.TicketType
import constants.METRO_CITY_AKLRT
import app.res.ResourceIds

internal class AklrtCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_AKLRT) {

    companion object {
        /**
         * The string is an enum constant name such as "TicketPriceHalf", which is the form
         * getSelectedDisplayName returns, so a saved choice round-trips.
         */
        fun create(display: String): AklrtCityConfig {
            return AklrtCityConfig(AklrtTicketType.parse(display))
        }
    }

    private enum class AklrtTicketType(
        override val code: Int,
        @StringRes override val labelRes: Int,
        override val apiValue: String
    ) : TicketType {
        TicketPriceFull(0, ResourceIds.ticketPriceFull, "full"),
        TicketPriceHalf(2, ResourceIds.ticketPriceHalf, "discount");

        override val displayName: String = name

        companion object {
            // Unknown names fall back to the full-price ticket.
            fun parse(display: String): AklrtTicketType {
                return try {
                    AklrtTicketType.valueOf(display)
                } catch (e: Exception) {
                    TicketPriceFull
                }
            }
        }
    }

    override val types: List<TicketType> = listOf(
        AklrtTicketType.TicketPriceFull,
        AklrtTicketType.TicketPriceHalf
    )

    override var selectedType: TicketType = userSelect
        protected set
    /**
     * This works only because types is declared above it; if it were moved higher, types would
     * still be null when types[0] is read during construction.
     */
    override val defaultType: TicketType = types[0]
    override val stationCode: String = ""
    override val displayPayload: DisplayPayload
        get() = DisplayPayload("mrt_aklrt_display", selectedType.apiValue)
}
