// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package floatingplayer

import android.content.Context
import app.modules.MiniPlayerModule
import app.modules.PlaybackModule
import app.modules.PlayerModule
import app.resources.PodcastSdk
import com.valsatec.android.podcast.service.media.server.PodcastService
import network.JsonHttpClientFactory
import org.json.JSONObject
import promotion.PodcastPromotion
import promotion.PromotionSource

/**
 * The floating mini player, which keeps only whether it is shown, and the playback module: it hands out the
 * podcast API's promoted modules (GET {nameSpace}/podcast/modules/{id}, their podcast sources) and stops what the
 * media service (PodcastService) plays.
 */
class FloatingPlayerModule(context: Context) : MiniPlayerModule, PlaybackModule {
    private var visible = false

    override fun show() {
        visible = true
    }

    override fun hide() {
        visible = false
    }

    override fun isVisible() = visible

    override val playerModule = object : PlayerModule {
        override suspend fun getModules(moduleId: Int): List<PromotionSource> {
            val network = PodcastSdk.sConfig.networkConfig
            val sources = JsonHttpClientFactory.create(network.host).getJson("${network.nameSpace}/podcast/modules/$moduleId").getJSONArray("sources")
            return List(sources.length()) { sources.getJSONObject(it) }.filter { it.optString("type") == "podcast" }.map { source ->
                val entries = source.getJSONArray("entries")
                object : PodcastPromotion {
                    override fun entries() = List(entries.length()) { entry(entries.getJSONObject(it)) }
                }
            }
        }
    }

    private fun entry(json: JSONObject) = object : PodcastPromotion.Entry {
        override fun title(): String = json.getString("title")
        override fun url(): String = json.getString("url")
        override fun imageUrl(): String = json.getString("imageUrl")
        override fun duration() = json.getLong("duration")
    }

    override fun stop() {
        PodcastService.running?.stop()
    }
}
