package constants

// The metro cities that MetroCityConfig and the settings know, as stored in the preferences.
const val METRO_CITY_TPC = "tpc"
const val METRO_CITY_KHC = "khc"
const val METRO_CITY_TCC = "tcc"
const val METRO_CITY_DHL = "dhl"
const val METRO_CITY_KLRT = "klrt"
const val METRO_CITY_AKLRT = "aklrt"
