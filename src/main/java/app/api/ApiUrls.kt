package app.api

import app.settings.AppSettings
import app.settings.SettingsHelper

object ApiUrls {
    /**
     * The language sits inside the path here, so withLang is false to keep a second suffix off the
     * end.
     */
    @JvmStatic
    fun getNearbyUrl(
        routeId: Long,
        lat: Double,
        lon: Double
    ) = UrlGenerator(
        baseUrl = AppConfig.instance.routePath +
                "api/v4/nearby/$routeId/${if (AppSettings.isChineseLocale()) "zh" else "en"}/$lat/$lon",
        withLang = false
    ).build()

    @JvmStatic
    fun getBusUrl(busId: String) =
        UrlGenerator(AppConfig.instance.apiPath + "api/bus/$busId", withLang = false).build()

    /**
     * Read on every access, so it follows region changes without caching.
     */
    @JvmStatic
    val rmqServerUrl: String
        get() = RegionConfig.RmqConfig.instance.getValueForRegion(AppSettings.getCurrentRegion())

    val selectedSourceUrl: String
        get() = RegionConfig.FileProviderConfig.instance.getValueForRegion(AppSettings.getCurrentRegion())

    val fileChecksumsUrl: String
        get() = UrlGenerator(
            AppConfig.instance.busPath + "bustracker/data/",
            RegionConfig.DatConfig.instance,
            "md5"
        ).build()

    /**
     * The language suffix goes before ".html", e.g. city "a", sid "b" in Chinese ends
     * "metros/a_b_zh.html".
     */
    fun getMetroUrl(city: String, sid: String) =
        UrlGenerator(AppConfig.instance.busPath + "bustracker/metros/${city}_$sid", null, "html").build()
    /**
     * The region value follows "city_", with no language suffix, before ".zip".
     */
    fun getMetroZipUrl(city: String) = UrlGenerator(
        AppConfig.instance.busPath + "bustracker/metros/${city}_",
        RegionConfig.MetrosConfig.instance,
        "zip",
        false
    ).build()

    @JvmStatic
    fun getRouteListUrl(routeId: Int) =
        UrlGenerator(AppConfig.instance.busPath + "bustracker/routes/$routeId", extension = "dat").build()

    fun getRouteInfoUrl(routeId: Int) =
        UrlGenerator(AppConfig.instance.busPath + "bustracker/info/$routeId", null, "html", false).build()

    /**
     * With no base path the result is only the region value, a language suffix and ".xml".
     */
    val stopsXmlUrl: String
        get() = UrlGenerator(selection = RegionConfig.TrainDataConfig.instance, extension = "xml").build()

    val trainsUrl: String
        get() = UrlGenerator(
            AppConfig.instance.busPath + "bustracker/trains/",
            RegionConfig.TrainDataConfig.instance,
            "xml"
        ).build()

    /**
     * Relative file name, e.g. "date_station_en.xml"; no base path is added.
     */
    fun getStationFileUrl(date: String, stationId: String) =
        UrlGenerator("${date}_$stationId", null, "xml").build()

    fun getTrainInfoUrl(date: String, stationId: String) =
        UrlGenerator(AppConfig.instance.busPath + "bustracker/trains/$date/$stationId", null, "xml").build()

    val indexUrl: String
        get() = UrlGenerator(
            selection = RegionConfig.BikeConfig.instance,
            extension = "xml",
            withLang = false
        ).build()

    /**
     * A null locale falls back to the app's current locale.
     */
    fun getCompressedUrl(baseUrl: String, locale: SettingsHelper.AppLocale? = null): String = UrlGenerator(
        baseUrl,
        selection = RegionConfig.DatConfig.instance,
        extension = "gz",
        targetLocale = locale
    ).build()

    fun getTextUrl(baseUrl: String, locale: SettingsHelper.AppLocale?): String = UrlGenerator(
        baseUrl,
        selection = RegionConfig.DatConfig.instance,
        extension = "txt",
        targetLocale = locale
    ).build()
}
