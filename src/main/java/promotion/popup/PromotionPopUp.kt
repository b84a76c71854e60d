/*
 * Builds a promotion pop-up from a JSON object, taking each text field from the JSON or from a
 * caller default. fromJson reads the scalar fields, then reads the enablePages array and hands it
 * to Page.parsePages. parsePages turns that array into a read-only map from page name to an
 * optional frequency in seconds. A null map value means no frequency was given for that page.
 */
package promotion.popup

import app.extensions.forEachJsonObject
import androidx.compose.runtime.internal.StabilityInferred
import collections.ReadOnlyMap
import collections.toReadOnlyMap
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 1)
data class PromotionPopUp(
    val promotionName: String,
    val title: String,
    val description: String,
    val actionText: String,
    val cancelText: String,
    val action: String,
    val resetKey: String,
    val enablePages: ReadOnlyMap<String, Long?>,
    val bannerRes: Int?
) {
    companion object {
        fun fromJson(
            jsonObject: JSONObject,
            promotionName: String,
            defaultTitle: String,
            defaultDescription: String,
            defaultActionText: String,
            defaultCancelText: String,
            bannerRes: Int?
        ): PromotionPopUp {
            val title = jsonObject.optString("title", defaultTitle)
            val description = jsonObject.optString("description", defaultDescription)
            val actionText = jsonObject.optString("actionText", defaultActionText)
            val cancelText = jsonObject.optString("cancelText", defaultCancelText)
            // optString without a fallback yields an empty string when the key is missing, so
            // action and resetKey are never null.
            val action = jsonObject.optString("action")
            val resetKey = jsonObject.optString("resetKey")

            var pages: JSONArray
            try {
                // getJSONArray throws when the key is absent or not an array, and either case
                // leaves the pop-up with no enabled pages.
                pages = jsonObject.getJSONArray("enablePages")
            } catch (ex: Exception) {
                pages = JSONArray()
            }
            return PromotionPopUp(
                promotionName, title, description,
                actionText, cancelText,
                action, resetKey, Page.parsePages(pages), bannerRes
            )
        }
    }

    @StabilityInferred(parameters = 1)
    data class Page(private val pageName: String, private val frequencyInSec: Long?) {
        companion object {
            fun parsePages(jsonArray: JSONArray): ReadOnlyMap<String, Long?> {
                val pages = mutableMapOf<String, Long?>()
                jsonArray.forEachJsonObject {
                    // the json object must have only one attribute:
                    // 1. The pageId as the key
                    // 2. The frequency [optional]
                    // it accepts
                    // - { "pageId": {
                    //     "frequencyInSec": 54039322
                    //   }
                    // }
                    // - { "pageId2": {}}
                    val names = it.names()
                    // Entries without exactly one string key are skipped; for example,
                    // {"a":{},"b":{}} adds nothing.
                    if (names == null) return@forEachJsonObject
                    if (names.length() != 1) return@forEachJsonObject
                    val pageId = names.opt(0)
                    if (pageId !is String) return@forEachJsonObject

                    val pageObject = it.opt(pageId)
                    val pObject = pageObject as? JSONObject
                    // The default value is set to null (with NO freq)
                    val pageFrequencyInSec: Int? = (if (pObject == null) null else pObject.opt("frequencyInSec")) as? Int
                    // A later entry with the same page id replaces the earlier one.
                    pages[pageId] = pageFrequencyInSec?.toLong()
                }
                return pages.toReadOnlyMap()
            }
        }
    }
}
