package app.providers

import app.settings.Region2

/**
 * Operators of station_providers. The bundled data number them 1-5 (railway, high-speed rail,
 * Taipei metro, YouBike, Taichung metro), with the same number as provider_id and provider_type.
 */
enum class ProviderType(val code: Int) {
    UNKNOWN(0),
    TAIWAN_RAILWAY(1),
    TAIWAN_HIGH_SPEED_RAILWAY(2),
    TAIPEI_METRO(3),
    YOUBIKE(4),
    TAICHUNG_METRO(5),
    KAOHSIUNG_METRO(6),
    DANHAI_LIGHT_RAIL(7),
    TAOYUAN_METRO(8),
    KAOHSIUNG_LIGHT_RAIL(9),
    NEW_TAIPEI_METRO(10),
    ANKENG_LIGHT_RAIL(11),
    CITYBIKE(12),
    PINGTUNG_PUBLIC_BIKE(13),
    T_BIKE(14),
    KINMEN_YOU_BIKE(15);

    fun toRegion(): Region2 = when (this) {
        TAIPEI_METRO, NEW_TAIPEI_METRO, DANHAI_LIGHT_RAIL, ANKENG_LIGHT_RAIL -> Region2.Taipei
        TAICHUNG_METRO -> Region2.Taichung
        else -> Region2.Taiwan
    }

    companion object ProviderTypeLookup {
        fun fromCode(code: Int): ProviderType = entries.firstOrNull { it.code == code } ?: UNKNOWN

        fun fromId(id: Int): ProviderType = fromCode(id)
    }
}
