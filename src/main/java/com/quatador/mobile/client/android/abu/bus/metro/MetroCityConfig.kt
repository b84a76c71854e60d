/*
 * Builds per-city ticket settings for metro fare display and tracks the user's choice.
 * createConfig picks a private subclass by city string. Each subclass turns a saved enum name, or
 * for two cities a number, into one of its own enum entries and passes it to the constructor. The
 * base class then works on the subclass's ordered types list: labels for a picker, the selected
 * position, and selectIndex to change the choice. displayPayload is computed on each read, so it
 * carries the apiValue of the current selection.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import android.content.Context
import androidx.annotation.StringRes
import constants.METRO_CITY_AKLRT
import constants.METRO_CITY_DHL
import constants.METRO_CITY_KHC
import constants.METRO_CITY_KLRT
import constants.METRO_CITY_TCC
import constants.METRO_CITY_TPC
import app.res.ResourceIds

abstract class MetroCityConfig(val city: String) {

    companion object {
        // Unknown cities fall back to the Taipei configuration.
        fun createConfig(city: String, displayType: String): MetroCityConfig {
            // For example, createConfig(METRO_CITY_KHC, "TransitTime") gives a Khc config already
            // on TransitTime. An unmatched city with "TicketPriceCard" reaches the else branch and
            // gets full price, because the Tpc enum has no card entry.
            return when (city) {
                METRO_CITY_TPC -> createTpc(displayType)
                METRO_CITY_DHL -> createDhl(displayType)
                METRO_CITY_TCC -> createTcc(displayType)
                METRO_CITY_KHC -> createKhc(displayType)
                METRO_CITY_KLRT -> createKlrt(displayType)
                METRO_CITY_AKLRT -> createAklrt(displayType)
                else -> createTpc(displayType)
            }
        }

        fun createAklrt(display: String): MetroCityConfig = AklrtCityConfig.create(display)
        fun createDhl(display: String): MetroCityConfig = DhlCityConfig.create(display)
        fun createKhc(display: String): MetroCityConfig = KhcCityConfig.create(display)
        /**
         * Only the Khc and Tpc configs have a numeric entry point, and createConfig never uses it.
         */
        fun createKhcByIndex(index: Int): MetroCityConfig = KhcCityConfig.createByIndex(index)
        fun createKlrt(display: String): MetroCityConfig = KlrtCityConfig.create(display)
        fun createTcc(display: String): MetroCityConfig = TccCityConfig.create(display)
        fun createTpc(display: String): MetroCityConfig = TpcCityConfig.create(display)
        fun createTpcByIndex(index: Int): MetroCityConfig = TpcCityConfig.createByIndex(index)
    }

    /**
     * getDisplayLabels, getSelectedIndex and selectIndex all use positions in this list, so label
     * n always corresponds to entry n.
     */
    protected abstract val types: List<TicketType>
    /**
     * Readable from outside but settable only by subclasses, so outside code changes the choice
     * through selectIndex.
     */
    abstract var selectedType: TicketType
        protected set
    abstract val defaultType: TicketType
    abstract val stationCode: String
    abstract val displayPayload: DisplayPayload

    /**
     * indexOf returns -1 when selectedType is not in types, and that is clamped to 0. The create
     * paths shown always pass an entry from the config's own list, so the clamp matters only for a
     * type passed in another way.
     */
    fun getSelectedIndex(): Int {
        val index = types.indexOf(selectedType)
        return if (index < 0) 0 else index
    }

    /**
     * Labels are resolved through the Context, so they follow the device language, and the array
     * keeps types order: three labels for Tpc, four for Khc.
     */
    fun getDisplayLabels(context: Context): Array<String> {
        return types.map { context.getString(it.labelRes) }.toTypedArray()
    }

    /**
     * Returns the enum constant's name, e.g. "TicketPriceHalf", which the same city's create turns
     * back into the same entry. A name that another city's enum lacks becomes full price.
     */
    fun getSelectedDisplayName(): String {
        return selectedType.displayName
    }

    // An index outside the list selects the default type.
    fun selectIndex(index: Int) {
        // For a Tpc config, selectIndex(2) picks TransitTime. selectIndex(5) or selectIndex(-1)
        // gets null from getOrNull and so TicketPriceFull.
        selectedType = types.getOrNull(index) ?: defaultType
    }

    private class TccCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_TCC) {

        companion object {
            fun create(display: String): TccCityConfig {
                return TccCityConfig(TccTicketType.parse(display))
            }
        }

        /**
         * code is a fixed number per fare kind, the same in every enum here (half is 2, transit
         * time is 3), so it is not a list position: here TicketPriceHalf has code 2 but sits at
         * index 1.
         */
        private enum class TccTicketType(
            override val code: Int,
            @StringRes override val labelRes: Int,
            override val apiValue: String
        ) : TicketType {
            TicketPriceFull(0, ResourceIds.ticketPriceFull, "full"),
            TicketPriceHalf(2, ResourceIds.ticketPriceHalf, "discount"),
            TransitTime(3, ResourceIds.transitTime, "time");

            /**
             * Uses the constant's own name, so it does not change with translated labels and can
             * be passed back to valueOf.
             */
            override val displayName: String = name

            companion object {
                // Unknown names fall back to the full-price ticket.
                fun parse(display: String): TccTicketType {
                    // valueOf throws for any string that does not exactly match a constant,
                    // including a difference in case, and the catch turns that into the default.
                    return try {
                        TccTicketType.valueOf(display)
                    } catch (e: Exception) {
                        TicketPriceFull
                    }
                }
            }
        }

        override val types: List<TicketType> = listOf(
            TccTicketType.TicketPriceFull,
            TccTicketType.TicketPriceHalf,
            TccTicketType.TransitTime
        )

        override var selectedType: TicketType = userSelect
            protected set
        override val defaultType: TicketType = types[0]
        override val stationCode: String = "mrt_tcc_station"
        /**
         * A getter rather than a stored value, so the payload is rebuilt from selectedType on each
         * read, e.g. ("mrt_tcc_display", "time") once TransitTime is chosen.
         */
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_tcc_display", selectedType.apiValue)
    }

    /**
     * Has the same two entries and apiValues as the Aklrt config but sends a different event name.
     */
    private class DhlCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_DHL) {

        companion object {
            fun create(display: String): DhlCityConfig {
                return DhlCityConfig(DhlTicketType.parse(display))
            }
        }

        private enum class DhlTicketType(
            override val code: Int,
            @StringRes override val labelRes: Int,
            override val apiValue: String
        ) : TicketType {
            TicketPriceFull(0, ResourceIds.ticketPriceFull, "full"),
            TicketPriceHalf(2, ResourceIds.ticketPriceHalf, "discount");

            override val displayName: String = name

            companion object {
                /**
                 * Uses the same fallback as the other cities: a name that is not a constant gives
                 * TicketPriceFull.
                 */
                fun parse(display: String): DhlTicketType {
                    return try {
                        DhlTicketType.valueOf(display)
                    } catch (e: Exception) {
                        TicketPriceFull
                    }
                }
            }
        }

        override val types: List<TicketType> = listOf(
            DhlTicketType.TicketPriceFull,
            DhlTicketType.TicketPriceHalf
        )

        override var selectedType: TicketType = userSelect
            protected set
        override val defaultType: TicketType = types[0]
        override val stationCode: String = ""
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_nt_display", selectedType.apiValue)
    }

    /**
     * One of two configs with four entries, and one of two that can also be built from a number.
     */
    private class KhcCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_KHC) {

        companion object {
            fun createByIndex(index: Int): KhcCityConfig {
                return KhcCityConfig(KhcTicketType.parseIndex(index))
            }

            fun create(display: String): KhcCityConfig {
                return KhcCityConfig(KhcTicketType.parse(display))
            }
        }

        private enum class KhcTicketType(
            override val code: Int,
            @StringRes override val labelRes: Int,
            override val apiValue: String
        ) : TicketType {
            TicketPriceFull(0, ResourceIds.khhTicketPriceFull, "full"),
            TicketPriceCard(1, ResourceIds.khhTicketPriceCard, "easycard"),
            TicketPriceHalf(2, ResourceIds.khhTicketPriceHalf, "welfare"),
            TransitTime(3, ResourceIds.khhTransitTime, "time");

            override val displayName: String = name

            companion object {
                /**
                 * Here each code equals the entry's position in types, so a number from
                 * getSelectedIndex maps back to the same entry. Any number outside 0..3 gives full
                 * price.
                 */
                fun parseIndex(index: Int): KhcTicketType {
                    return when (index) {
                        0 -> TicketPriceFull
                        1 -> TicketPriceCard
                        2 -> TicketPriceHalf
                        3 -> TransitTime
                        else -> TicketPriceFull
                    }
                }

                fun parse(display: String): KhcTicketType {
                    return try {
                        KhcTicketType.valueOf(display)
                    } catch (e: Exception) {
                        TicketPriceFull
                    }
                }
            }
        }

        override val types: List<TicketType> = listOf(
            KhcTicketType.TicketPriceFull,
            KhcTicketType.TicketPriceCard,
            KhcTicketType.TicketPriceHalf,
            KhcTicketType.TransitTime
        )

        override var selectedType: TicketType = userSelect
            protected set
        override val defaultType: TicketType = types[0]
        override val stationCode: String = "mrt_khh_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_khh_display", selectedType.apiValue)
    }

    /**
     * Has the same entries, labels and apiValues as the Khc enum but is a separate type, so an
     * entry of one is never found by indexOf in the other's list. It can be built only from a
     * name.
     */
    private class KlrtCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_KLRT) {

        companion object {
            fun create(display: String): KlrtCityConfig {
                return KlrtCityConfig(KlrtTicketType.parse(display))
            }
        }

        private enum class KlrtTicketType(
            override val code: Int,
            @StringRes override val labelRes: Int,
            override val apiValue: String
        ) : TicketType {
            TicketPriceFull(0, ResourceIds.khhTicketPriceFull, "full"),
            TicketPriceCard(1, ResourceIds.khhTicketPriceCard, "easycard"),
            TicketPriceHalf(2, ResourceIds.khhTicketPriceHalf, "welfare"),
            TransitTime(3, ResourceIds.khhTransitTime, "time");

            override val displayName: String = name

            companion object {
                fun parse(display: String): KlrtTicketType {
                    return try {
                        KlrtTicketType.valueOf(display)
                    } catch (e: Exception) {
                        TicketPriceFull
                    }
                }
            }
        }

        override val types: List<TicketType> = listOf(
            KlrtTicketType.TicketPriceFull,
            KlrtTicketType.TicketPriceCard,
            KlrtTicketType.TicketPriceHalf,
            KlrtTicketType.TransitTime
        )

        override var selectedType: TicketType = userSelect
            protected set
        override val defaultType: TicketType = types[0]
        override val stationCode: String = "mrt_klrt_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_klrt_display", selectedType.apiValue)
    }

    private class TpcCityConfig(userSelect: TicketType) : MetroCityConfig(METRO_CITY_TPC) {

        companion object {
            fun createByIndex(index: Int): TpcCityConfig {
                return TpcCityConfig(TpcTicketType.parseIndex(index))
            }

            fun create(display: String): TpcCityConfig {
                return TpcCityConfig(TpcTicketType.parse(display))
            }
        }

        private enum class TpcTicketType(
            override val code: Int,
            @StringRes override val labelRes: Int,
            override val apiValue: String
        ) : TicketType {
            TicketPriceFull(0, ResourceIds.ticketPriceFull, "full"),
            TicketPriceHalf(2, ResourceIds.ticketPriceHalf, "discount"),
            TransitTime(3, ResourceIds.transitTime, "time");

            override val displayName: String = name

            companion object {
                // There is no card fare here, so index 1 maps to the full-price ticket.
                fun parseIndex(index: Int): TpcTicketType {
                    // The keys are the code values 0, 2 and 3, not positions in types:
                    // parseIndex(2) gives TicketPriceHalf, although position 2 holds TransitTime.
                    return when (index) {
                        0 -> TicketPriceFull
                        2 -> TicketPriceHalf
                        3 -> TransitTime
                        else -> TicketPriceFull
                    }
                }

                fun parse(display: String): TpcTicketType {
                    return try {
                        TpcTicketType.valueOf(display)
                    } catch (e: Exception) {
                        TicketPriceFull
                    }
                }
            }
        }

        override val types: List<TicketType> = listOf(
            TpcTicketType.TicketPriceFull,
            TpcTicketType.TicketPriceHalf,
            TpcTicketType.TransitTime
        )

        override var selectedType: TicketType = userSelect
            protected set
        override val defaultType: TicketType = types[0]
        override val stationCode: String = "mrt_tpe_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_tpe_display", selectedType.apiValue)
    }

    /**
     * A data class, so two payloads with the same eventName and displayType compare equal.
     * eventName is fixed per city, and displayType is the selected entry's apiValue.
     */
    data class DisplayPayload(val eventName: String, val displayType: String)

    /**
     * Each config's private enum implements this. labelRes is the string resource shown in the
     * picker, displayName is the text parse accepts back, and apiValue goes into DisplayPayload.
     */
    interface TicketType {
        val code: Int
        @get:StringRes
        val labelRes: Int
        val displayName: String
        val apiValue: String
    }
}
