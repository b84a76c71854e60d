/*
 * Builds the app's request URLs and a few region-specific values. Each function joins an AppConfig
 * base path with a request-specific tail and hands it to UrlGenerator, whose build appends the
 * current region's RegionConfig value, a language suffix and an extension, in that order. Values
 * are computed on every call or property read, so a change of region or locale in AppSettings
 * shows up at the next read.
 */
package app.api

import app.settings.AppSettings
import app.settings.SettingsHelper

object ApiUrls {
    /**
     * The language goes into the path itself, so withLang is false. For example, route 12 at 1.5,
     * 2.5 in an English locale gives routePath + api/v4/nearby/12/en/1.5/2.5.
     */
    @JvmStatic
    fun getNearbyUrl(
        routeId: Long,
        lat: Double,
        lon: Double
    ) = UrlGenerator(
        baseUrl = AppConfig.routePath +
                "api/v4/nearby/$routeId/${if (AppSettings.isChineseLocale()) "zh" else "en"}/$lat/$lon",
        withLang = false
    ).build()

    @JvmStatic
    fun getBusUrl(busId: String) =
        UrlGenerator(AppConfig.apiPath + "api/bus/$busId", withLang = false).build()

    /**
     * This is not a built URL but the RmqConfig value for the current region, looked up again on
     * each read.
     */
    @JvmStatic
    val rmqServerUrl: String
        get() = RegionConfig.RmqConfig.getValueForRegion(AppSettings.getCurrentRegion())

    fun fileProviderAuthority(): String =
        RegionConfig.FileProviderConfig.getValueForRegion(AppSettings.getCurrentRegion())

    val dataIndexUrl: String
        get() = UrlGenerator(
            AppConfig.busPath + "bustracker/data/",
            RegionConfig.DatConfig,
            "md5"
        ).build()

    /**
     * With the default withLang, the suffix lands after the sid: city x, sid 1 in English gives
     * bustracker/metros/x_1_en.html.
     */
    fun getMetroUrl(city: String, sid: String) =
        UrlGenerator(AppConfig.busPath + "bustracker/metros/${city}_$sid", null, "html").build()
    fun getMetroZipUrl(city: String) = UrlGenerator(
        AppConfig.busPath + "bustracker/metros/${city}_",
        RegionConfig.MetrosConfig,
        "zip",
        false
    ).build()

    @JvmStatic
    fun getRouteListUrl(routeId: Int) =
        UrlGenerator(AppConfig.busPath + "bustracker/routes/$routeId", extension = "dat").build()

    fun getRouteInfoUrl(routeId: Int) =
        UrlGenerator(AppConfig.busPath + "bustracker/info/$routeId", null, "html", false).build()

    /**
     * baseUrl is empty, so the result is only the region value, the language suffix and .xml, with
     * no AppConfig path in front.
     */
    val stopsXmlUrl: String
        get() = UrlGenerator(selection = RegionConfig.TrainDataConfig, extension = "xml").build()

    val trainsUrl: String
        get() = UrlGenerator(
            AppConfig.busPath + "bustracker/trains/",
            RegionConfig.TrainDataConfig,
            "xml"
        ).build()

    fun getStationFileUrl(date: String, stationId: String) =
        UrlGenerator("${date}_$stationId", null, "xml").build()

    fun getTrainInfoUrl(date: String, stationId: String) =
        UrlGenerator(AppConfig.busPath + "bustracker/trains/$date/$stationId", null, "xml").build()

    fun getIndexUrl(): String = UrlGenerator(
        selection = RegionConfig.BikeConfig,
        extension = "xml",
        withLang = false
    ).build()

    fun getCompressedUrl(baseUrl: String, locale: SettingsHelper.AppLocale? = null): String = UrlGenerator(
        baseUrl,
        selection = RegionConfig.DatConfig,
        extension = "gz",
        targetLocale = locale
    ).build()

    fun getTextUrl(baseUrl: String, locale: SettingsHelper.AppLocale?): String = UrlGenerator(
        baseUrl,
        selection = RegionConfig.DatConfig,
        extension = "txt",
        targetLocale = locale
    ).build()
}
