/*
 * Maps a configuration key to a string for each Region2. Each nested object fixes its three values
 * at construction, and getValueForRegion picks one by region. Because the class is sealed and its
 * constructor private, only the nested configs can exist.
 */
package app.api

import app.settings.Region2

/**
 * Each config holds one string per region.
 */
sealed class RegionConfig private constructor(
    private val taichungValue: String,
    private val taipeiValue: String,
    private val taiwanValue: String
) {
    object RmqConfig: RegionConfig("RMQ", "TSA", "TPE")
    object DatConfig: RegionConfig("dat_tcc", "dat_tpe", "dat_twn")
    object FileProviderConfig: RegionConfig(
        "com.weltevio.bustaichung.fileprovider",
        "com.weltevio.bustaipei.fileprovider",
        "com.weltevio.bustaiwan.fileprovider"
    )
    /**
     * Open so that objects can reuse one string for all regions, for example MetrosConfig returns
     * "metros_v1" for Taichung, Taipei and Taiwan alike.
     */
    open class SingleValueConfig(allVariants: String): RegionConfig(
        allVariants,
        allVariants,
        allVariants
    )
    object MetrosConfig: SingleValueConfig("metros_v1")
    object TrainDataConfig: SingleValueConfig("train_data")
    object BikeConfig: RegionConfig("bike_tcc", "bike_tpe", "bike_twn")

    /**
     * This check runs when each object is first initialized, so an empty value throws
     * IllegalArgumentException at first use of that config.
     */
    init {
        require(taichungValue.isNotEmpty())
        require(taipeiValue.isNotEmpty())
        require(taiwanValue.isNotEmpty())
    }

    /**
     * The when has no else, so adding a Region2 value stops compilation until a branch and a field
     * are added for it.
     */
    fun getValueForRegion(region: Region2): String = when (region) {
        Region2.Taichung -> taichungValue
        Region2.Taipei -> taipeiValue
        Region2.Taiwan -> taiwanValue
    }
}
