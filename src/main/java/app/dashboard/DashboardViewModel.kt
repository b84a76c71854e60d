/*
 * Backs a dashboard screen: each fetch launches a coroutine on viewModelScope, runs the repository
 * or conversion work on the IO dispatcher from ThemeAccessor, then sets the result into a
 * MutableLiveData on the main thread. Breaking news merges highlight and bus streams into one
 * capped list. Promotions come from remote config plus a podcast or video source. Region and
 * migration status are posted as they arrive. Re-login calls and account status are forwarded to
 * the ReLoginFlow. All launches share one exception handler, so a failure in any of them replaces
 * the news list with an empty one.
 */
package app.dashboard

import account.relogin.DashboardRepository as AccountRepository
import account.relogin.ReLoginFlow
import android.content.Context
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.MigrationStatusApi
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import com.quatador.mobile.client.android.abu.bus.model.HLBreakingNews
import app.theme.ThemeAccessor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import news.breaking.BreakingNewsItem
import podcast.PodcastHelper
import promotion.PodcastPromotion
import promotion.PromotionSource
import promotion.VideoPromotion
import region.RegionStatus
import app.remoteconfig.RemoteConfig
import app.settings.AppSettings
import app.settings.BuildType

class DashboardViewModel(
    private val listIdOfIntegratedBreakingNews: String,
    private val hlListIdOfIntegratedBreakingNews: String,
    private val validateAccountUseCase: ReLoginFlow = ReLoginFlow(),
    private val repo: DashboardRepository = DashboardRepository()
) : ViewModel(), AccountRepository {

    private val dispatcher = ThemeAccessor.getIoDispatcher()
    private val newsData = MutableLiveData<List<BreakingNewsItem>>()
    private val news: LiveData<List<BreakingNewsItem>> = newsData
    private var fetchJob: Job? = null
    private val promotions: LiveData<List<DashboardPromotion>>
    private val promotionsData: MutableLiveData<List<DashboardPromotion>>
    private val regionData = MutableLiveData<RegionStatus.RegionInfo?>()
    private val region: LiveData<RegionStatus.RegionInfo?> = regionData
    private val uploadResultData: MutableLiveData<MigrationStatusApi.MigrationStatus?>
    private val uploadResult: LiveData<MigrationStatusApi.MigrationStatus?>
    /**
     * Shared by every launch in this class, so an uncaught failure while fetching region status or
     * promotions also empties the news list, not only a failed news fetch.
     */
    private val errorHandler = CoroutineExceptionHandler { _: CoroutineContext, _: Throwable -> newsData.setValue(emptyList()) }

    /**
     * Uses only the first entry of a podcast or video source and needs a non-empty title and URL,
     * otherwise it returns null. Podcasts reuse the title as the description and pass a null id;
     * videos pass their own description and id. Any other type, including null, throws in debug
     * builds and yields null in other builds.
     */
    private fun toDashboardPromotion(ps: PromotionSource?): DashboardPromotion? {
        var ret: DashboardPromotion? = null
        if (ps is PodcastPromotion) {
            val episode = ps.entries().firstOrNull()
            if (episode != null) {
                if (episode.title().isNotEmpty() && episode.url().isNotEmpty()) {
                    ret = DashboardPromotion.createPodcast(stripHtml(episode.title()), stripHtml(episode.url()), episode.imageUrl(), "", stripHtml(episode.title()), episode.duration(), null)
                }
            }
        } else if (ps is VideoPromotion) {
            val episode = ps.entries().firstOrNull()
            if (episode != null) {
                if (episode.title().isNotEmpty() && episode.url().isNotEmpty()) {
                    ret = DashboardPromotion.createPodcast(stripHtml(episode.title()), stripHtml(episode.url()), episode.imageUrl(), "", stripHtml(episode.description()), episode.duration(), episode.id());
                }
            }
        } else if (AppSettings.buildType == BuildType.Debug) {
            throw IllegalStateException("unknow class for $ps")
        }
        return ret
    }

    private fun toNewsItems(items: List<BreakingNews.BreakingNewsData.BlendedStream.Stream?>?): List<BreakingNewsItem> {
        if (items == null) {
            return emptyList()
        }
        val news: MutableList<BreakingNewsItem> = java.util.ArrayList()
        for (item in items.filterNotNull()) {
            val content = item.content ?: continue
            val title = content.title
            if (title.isEmpty()) {
                continue
            }
            // The else branch covers the whole elvis chain, so an empty click-through URL is not
            // replaced by the canonical one here; the item is skipped by the check below.
            val url = if ("WEBPAGE" == item.contentType) content.providerContentUrl else content.clickThroughUrl?.url ?: content.canonicalUrl?.url
            if (url == null || url.isEmpty()) {
                continue
            }
            news.add(BreakingNewsItem.BusBreakingItem(title, url))
        }
        return news
    }

    private fun toHlNewsItems(items: List<HLBreakingNews.Stream?>?): List<BreakingNewsItem> {
        if (items == null) {
            return emptyList()
        }
        val news = ArrayList<BreakingNewsItem>()
        for (item in items.mapNotNull { it?.content }) {
            val title = item.title ?: continue
            if (title.isEmpty()) {
                continue
            }
            // An empty click-through URL falls back to the canonical URL
            val url = item.clickThroughUrl?.url?.takeIf { it.isNotEmpty() } ?: item.canonicalUrl?.url ?: continue
            if (url.isEmpty()) {
                continue
            }
            news.add(BreakingNewsItem.HLBreakingItem(title, url))
        }
        return news
    }

    /**
     * Parses the string as HTML and returns its plain text, so tags are dropped and entities are
     * decoded.
     */
    private fun stripHtml(data: String): String {
        return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }

    fun getRegionLiveData(): LiveData<RegionStatus.RegionInfo?> {
        return region
    }

    /**
     * Only the application context reaches the repository, so the background call does not hold on
     * to a shorter-lived context. A null result is still posted, and exceptions are caught and
     * logged here instead of clearing the news.
     */
    fun uploadLocalIfUserLogin(context: Context) {
        viewModelScope.launch(errorHandler) {
            try {
                val result = withContext(dispatcher) {
                    repo.fetchNcpStatus(context.applicationContext)
                }
                uploadResultData.setValue(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getReLoginFlow(): ReLoginFlow {
       return validateAccountUseCase.getReLoginFlow()
    }
    override fun onReLoginRequested() {
        validateAccountUseCase.onReLoginRequested()
    }

    override fun onCompleted() {
        validateAccountUseCase.onCompleted()
    }

    fun checkIfRegionIsAllowed() {
        viewModelScope.launch(errorHandler) {
            val result = withContext(dispatcher) {
                repo.fetchRegionStatus()
            }
            // A null result keeps the previously posted region, so observers only ever see a
            // non-null value from this call.
            result?.let { regionData.setValue(it) }
        }
    }

    /**
     * Cancels any earlier fetch first, so a slower earlier request cannot post its list over a
     * newer one; pv and qps are passed to the repository unchanged.
     */
    fun fetchNews(pv: Int, qps: Int) {
        if (fetchJob != null) {
            fetchJob?.cancel()
        }
        fetchJob = viewModelScope.launch(errorHandler) {
            val news = withContext(dispatcher) {
                val data = repo.fetchIntegratedBreakingNews(listIdOfIntegratedBreakingNews, hlListIdOfIntegratedBreakingNews, pv, qps)
                // Up to 10 highlight items; bus news fill the rest up to MAX_NEWS and come first
                val hlNews = toHlNewsItems(data?.data?.hlBreakingNews?.stream).take(10)
                // Because highlights are capped at 10, this is at least 5. For example, 4
                // highlights leave room for 11 bus items (15 total), and 12 highlights are cut to
                // 10, leaving 5 bus items.
                val maxBusNews = (MAX_NEWS - hlNews.size).takeIf { it > 0 } ?: 0
                val busNews = if (maxBusNews > 0) toNewsItems(data?.data?.busBreakingNews?.stream).take(maxBusNews) else emptyList()
                busNews + hlNews
            }
            newsData.setValue(news)
        }
    }

    fun fetchPromotion() {
        viewModelScope.launch(errorHandler) {
            val promotions = withContext(dispatcher) {
                // Each remote-config JSON object goes to DashboardPromotion.create together with a
                // lambda that converts the first source of podcast module 1. Objects that create
                // turns into null are dropped.
                RemoteConfig.dashboardPromotionJsonObject.mapNotNull { DashboardPromotion.create(it) {
                        PodcastHelper.getModule(1)?.firstOrNull()?.let { toDashboardPromotion(it) }
                    }
                }
            }
            promotionsData.setValue(promotions)
        }
    }

    /**
     * Read straight from the ReLoginFlow on each access, so the ViewModel keeps no account state
     * of its own.
     */
    override val accountStatus: LiveData<ReLoginFlow.ReLoginStep?>
        get() = validateAccountUseCase.accountStatus

    fun getUploadResultLiveData(): LiveData<MigrationStatusApi.MigrationStatus?> {
        return uploadResult
    }

    fun getNewsLiveData(): LiveData<List<BreakingNewsItem>> {
        return news
    }

    fun getPromotionsLiveData(): LiveData<List<DashboardPromotion>> {
        return promotions
    }

    companion object {
        /**
         * Upper bound on the merged bus and highlight news list built in fetchNews.
         */
        private const val MAX_NEWS = 15
    }

    /**
     * Runs after the property initializers above. It assigns the vals declared without values, so
     * promotionsData exists before the mediator subscribes to it. The mediator passes on each list
     * that fetchPromotion sets.
     */
    init {
        promotionsData = MutableLiveData()
        val mediator = MediatorLiveData<List<DashboardPromotion>>()
        mediator.addSource(promotionsData) { value: List<DashboardPromotion> -> mediator.setValue(value) }
        promotions = mediator
        uploadResultData = MutableLiveData()
        uploadResult = uploadResultData
    }
}
