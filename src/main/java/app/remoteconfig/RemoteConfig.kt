/*
 * Exposes typed app settings read through a config accessor that is rebuilt from the application
 * context on every read. The lazy properties (prompts, news list ids, ad buckets, disabled compose
 * pages, train offset) are computed on first read and then kept, so later config changes don't
 * reach them. Delegate-backed and getter properties query the config again on each access. Feature
 * flags are membership tests on the "features" list, and URL checks test web view URLs against
 * regex lists under "webviewSettings". Parse problems turn into null, an empty list or bundled
 * string resources rather than exceptions.
 */
package app.remoteconfig

import android.content.Context
import androidx.annotation.DrawableRes
import app.ads.AdBucket
import app.config.ConfigAccessor
import app.config.YConfig
import app.context.ContextHolder
import app.extensions.mapJsonObjects
import app.extensions.mapStrings
import app.navigation.ScreenRoute
import app.news.NewsListId
import app.settings.AppSettings
import app.settings.BuildType
import app.time2.TimeOffset
import app.time2.fromJson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import promotion.popup.PromotionPopUp
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object RemoteConfig {
  private val forceUpgradeSetting = JsonObjectSetting("force_upgrade", true)
  private val apiLogSetting = BooleanSetting("enableAPILog")
  private val notificationReminderSetting = BooleanSetting("enableNotificationAsReminder")
  /**
   * Feature flags delegate to this, so each flag check re-reads and re-copies the whole remote
   * "features" array.
   */
  private val featuresSetting = ListSetting<String>("features", remote = true)
  private val newEstimationSetting = JsonObjectSetting("newEstimation", true)
  private val dashboardPromotionsSetting =
    ListSetting<JSONObject>("dashboardWidgetPromotions", remote = true)

  @JvmStatic
  val memberPlantPrompt: PromotionPopUp? by lazy {
    loadAppPrompt(
      "memberPlantPrompt",
      applicationContext.getString(R.string.member_plain_prompt_title),
      applicationContext.getString(R.string.member_plain_prompt_message),
      applicationContext.getString(R.string.member_plain_prompt_go_to_profile),
      applicationContext.getString(R.string.member_plain_prompt_cancel),
    )
  }

  @JvmStatic
  val memberPlantPrompt2: PromotionPopUp? by lazy {
    loadAppPrompt(
      "memberPlantPrompt2",
      applicationContext.getString(R.string.member_plain_prompt_title),
      applicationContext.getString(R.string.member_plain_prompt_message),
      applicationContext.getString(R.string.member_plain_prompt_go_to_profile),
      applicationContext.getString(R.string.member_plain_prompt_cancel),
    )
  }

  @JvmStatic
  val loginPrompt: PromotionPopUp? by lazy {
    loadAppPrompt(
      "loginPrompt",
      applicationContext.getString(R.string.login_prompt_title),
      applicationContext.getString(R.string.login_prompt_message),
      applicationContext.getString(R.string.login_prompt_go_to_login),
      applicationContext.getString(R.string.login_prompt_cancel),
      R.drawable.img_popup_yahoo_logo,
    )
  }

  @JvmStatic
  val podcastPrompt: PromotionPopUp? by lazy {
    loadAppPrompt(
      "podcastPrompt",
      applicationContext.getString(R.string.podcast_subscribe_prompt_title),
      applicationContext.getString(R.string.podcast_subscribe_prompt_message),
      applicationContext.getString(R.string.podcast_subscribe_prompt_go_to_subscribe),
      applicationContext.getString(R.string.podcast_subscribe_prompt_cancel),
      R.drawable.img_popup_yahoo_multi,
    )
  }

  @JvmStatic
  val smartRatingPrompt: PromotionPopUp? by lazy {
    loadAppPrompt(
      "smartRating",
      applicationContext.getString(R.string.smart_rating_prompt_title),
      applicationContext.getString(R.string.smart_rating_prompt_message),
      applicationContext.getString(R.string.smart_rating_prompt_rate_app),
      applicationContext.getString(R.string.smart_rating_prompt_cancel),
      R.drawable.img_popup_yahoo_star,
    )
  }

  @JvmStatic
  val newsList: NewsListId by lazy {
    // Bundled resource ids stand in whenever the remote "newsListId" object or one of its fields
    // is missing.
    val fallbackBreakingNewsId =
      applicationContext.getString(R.string.realm_frontpage_cna_iphone_id)
    val fallbackTopNewsId = applicationContext.getString(R.string.realm_top_news_list_frontpage_id)
    try {
      val newsListObject = appConfig.getRemoteJson("newsListId")
      // optString returns the fallback for an absent key, and the elvis covers a null object; e.g.
      // {"topNews":"x"} gives breaking = fallback, top = "x".
      val breakingNewsId = newsListObject?.optString("breakingNews", fallbackBreakingNewsId)
        ?: fallbackBreakingNewsId
      val topNewsId =
        newsListObject?.optString("topNews", fallbackTopNewsId) ?: fallbackTopNewsId
      NewsListId(breakingNewsId, topNewsId)
    } catch (e: Exception) {
      // Any failure while reading falls back to both resource ids together.
      NewsListId(fallbackBreakingNewsId, fallbackTopNewsId)
    }
  }

  val disableComposePages: List<ScreenRoute> by lazy {
    // A missing array gives an empty list, and a failure on any one code discards the whole list,
    // not just that entry.
    val list = appConfig.getRemoteJsonArray("disableComposePages") ?: return@lazy emptyList()
    try {
      list.mapStrings { ScreenRoute.fromCode(it) }
    } catch (_: Exception) {
      emptyList()
    }
  }

  val nativeAdBuckets: List<AdBucket> by lazy {
    // The buckets arrive as a string holding JSON array text; text that doesn't parse as a JSON
    // array yields an empty list.
    val json = appConfig.getRemoteString("nativeAdBuckets") ?: return@lazy emptyList()
    try {
      JSONArray(json).mapJsonObjects { AdBucket.parse(it) }
    } catch (_: JSONException) {
      emptyList<AdBucket>()
    }
  }

  val bannerAdBuckets: List<AdBucket> by lazy {
    val json = appConfig.getRemoteString("bannerAdBuckets") ?: return@lazy emptyList()
    try {
      JSONArray(json).mapJsonObjects { AdBucket.parse(it) }
    } catch (_: JSONException) {
      emptyList<AdBucket>()
    }
  }

  @JvmStatic
  val trainQueryTimeOffset: TimeOffset? by lazy {
    // The feature gate is checked only on the first read; enabling the flag later has no effect
    // once null is cached.
    if (!hasTrainQueryTimeOffset) {
      return@lazy null
    }
    try {
      val trainQueryTimeOffset = appConfig.getRemoteJson("trainQueryTimeOffset") ?: return@lazy null
      // getJSONObject throws when "departure" is absent or not an object; the catch below turns
      // that into null, as does fromJson returning null.
      val departure = trainQueryTimeOffset.getJSONObject("departure").fromJson()
        ?: return@lazy null
      val arrival = trainQueryTimeOffset.getJSONObject("arrival").fromJson()
        ?: return@lazy null
      TimeOffset(departure, arrival)
    } catch (_: Exception) {
      null
    }
  }

  @JvmStatic
  private val hasTrainQueryTimeOffset: Boolean
    get() = "trainQueryTimeOffset" in features

  @JvmStatic
  val isLoyaltyPlantReminderEnabled: Boolean
    get() = "loyaltyPlantReminder" in features

  @JvmStatic
  val isRedeemEntryEnabled: Boolean
    get() = "redeemEntry" in features

  val isEmbraceEnabled: Boolean
    get() = "enableEmbrace" in features

  val isRefreshBannerAdsEnabled: Boolean
    get() = "refreshBannerAds" in features

  val isReportHistogramEnabled: Boolean
    get() = "enableReportHistogram" in features

  val isReportMenuEnabled: Boolean
    get() = "enableReportMenu" in features

  val isDashboardBannerAdsEnabled: Boolean
    get() = "dashboardBannerAds" in features

  @JvmStatic
  val refreshInterval: Pair<Long, TimeUnit>
    get() =
      if (AppSettings.buildType == BuildType.Release) {
        Pair(72L, TimeUnit.HOURS)
      } else {
        Pair(20L, TimeUnit.MINUTES)
      }

  /**
   * Delegated rather than lazy, so each read goes back to the remote config.
   */
  val forceUpgradeJsonObject: JSONObject? by forceUpgradeSetting

  private val features: List<String> by featuresSetting

  /**
   * BooleanSetting defaults composeSource to false, so this and the other boolean settings here
   * read through getBoolean, not getRemoteBoolean.
   */
  @JvmStatic
  val enableApiLog: Boolean by apiLogSetting

  @JvmStatic
  val enableNotificationAsReminder: Boolean by notificationReminderSetting

  val newEstimationJsonObject: JSONObject? by newEstimationSetting

  @JvmStatic
  val dashboardPromotionJsonObject: List<JSONObject> by dashboardPromotionsSetting

  /**
   * Blank URLs are rejected before the config is consulted; the other URL checks below do the
   * same.
   */
  fun isLoginExceptionPage(url: String): Boolean {
    if (url.isBlank()) return false
    return webViewSettings.matchesAny(url, "loginExceptionPage")
  }

  fun isLoginPage(url: String): Boolean {
    if (url.isBlank()) return false
    return webViewSettings.matchesAny(url, "loginPage")
  }

  fun isAllowlisted(url: String): Boolean {
    if (url.isBlank()) return false
    return webViewSettings.matchesAny(url, "allowlist")
  }

  fun isLoginRequired(url: String): Boolean {
    if (url.isBlank()) return false
    return webViewSettings.matchesAny(url, "loginRequiredList")
  }

  /**
   * Read remotely on each URL check, because it is a delegate rather than lazy.
   */
  private val webViewSettings: JSONObject? by JsonObjectSetting("webviewSettings", true)

  // Each entry of the named list is used as a regular expression against the URL.
  private fun JSONObject?.matchesAny(url: String, key: String): Boolean {
    try {
      val array = this?.optJSONArray(key)
      for (i in 0 until (array?.length() ?: 0)) {
        val patternObj = array?.getString(i)
        // An empty pattern matches only an empty string, which the callers have already excluded.
        val pattern = patternObj.orEmpty()
        val regexMatcher = Regex(pattern)

        if (regexMatcher.matches(url)) return true
      }
    } catch (_: Exception) {
    }
    return false
  }

  private val applicationContext: Context
    get() = ContextHolder.context

  /**
   * Calls YConfig.from(...).build() on every access; callers that read several values call it
   * several times.
   */
  private val appConfig: ConfigAccessor
    get() = YConfig.from(applicationContext).build()

  val isOathPrivacyDoNotSellLinkEnabled: Boolean by BooleanSetting("oath_privacy_do_not_sell_link_enable")

  private fun loadAppPrompt(
    promotionName: String,
    title: String,
    description: String,
    actionText: String,
    cancelText: String,
    @DrawableRes bannerRes: Int? = null,
  ): PromotionPopUp? {
    // Without an "appPrompt" object no prompt is offered.
    val promptsConfig = appConfig.getRemoteJson("appPrompt") ?: return null
    val promptConfig =
      try {
        // getJSONObject throws when the key is absent or isn't an object; the catch maps that to
        // null, and the elvis then returns null.
        promptsConfig.getJSONObject(promotionName)
      } catch (_: Exception) {
        null
      } ?: return null

    return PromotionPopUp.fromJson(
      promptConfig,
      promotionName,
      title,
      description,
      actionText,
      cancelText,
      bannerRes,
    )
  }

  /**
   * Reads a JSON object on each access, from the remote source when remote is true and otherwise
   * through getJson.
   */
  private class JsonObjectSetting(
    private val key: String,
    private val remote: Boolean = false,
  ) : ReadOnlyProperty<RemoteConfig, JSONObject?> {
    override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): JSONObject? {
      return if (remote) thisRef.appConfig.getRemoteJson(key) else thisRef.appConfig.getJson(key)
    }
  }

  /**
   * Chooses getRemoteBoolean when composeSource is true, else getBoolean, with defaultValue used
   * when the key is unset.
   */
  private class BooleanSetting(
    private val key: String,
    private val defaultValue: Boolean = false,
    private val composeSource: Boolean = false,
  ) : ReadOnlyProperty<RemoteConfig, Boolean> {
    override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): Boolean {
      return if (composeSource) {
        thisRef.appConfig.getRemoteBoolean(key, defaultValue)
      } else {
        thisRef.appConfig.getBoolean(key, defaultValue)
      }
    }
  }

  private class ListSetting<T>(
    private val key: String,
    private val defaultValue: List<T> = emptyList(),
    private val remote: Boolean = false,
  ) : ReadOnlyProperty<RemoteConfig, List<T>> {
    override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): List<T> {
      val array = if (remote) {
        thisRef.appConfig.getRemoteJsonArray(key)
      } else {
        thisRef.appConfig.getJsonArray(key)
      }
      // A missing array yields defaultValue, which is empty unless a caller supplies one.
      if (array == null) return defaultValue

      val values = mutableListOf<T>()
      for (index in 0 until array.length()) {
        // T is erased at runtime, so this cast checks nothing about the element's type; entries of
        // any JSON type are kept and only null results are dropped.
        val value = array.opt(index) as? T
        if (value != null) values.add(value)
      }
      return values
    }
  }
}
