package news.breaking2

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.BreakingPagination
import com.quatador.mobile.client.android.abu.bus.model.IntegratedBreakingNewsStream
import kc.a_2
import kc.f
import kc.o_2
import kc.t_2

interface BreakingNewsApi {
    /**
     * Namespace, region, site, language and device are fixed in the path; only the list and counts
     * vary per call.
     */
    @f("/api/v1/gql/stream_view?namespace=abu&id=editorial-list&version=v1&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun getBreakingNews(
        @t_2("listId") listId: String,
        @t_2("count") count: Int,
        @t_2("snippetCount") snippetCount: Int
    ): Result<BreakingNews>

    /**
     * The POST form sends the pagination in the body and takes no count.
     */
    @o_2("/api/v1/gql/stream_view?namespace=abu&id=editorial-list&version=v1&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun postBreakingNews(
        @t_2("listId") listId: String,
        @t_2("snippetCount") snippetCount: Int,
        @a_2 json: BreakingPagination
    ): Result<BreakingNews>

    /**
     * Uses the v2 bus-breakingnews stream and takes a second list id; count and snippetCount may
     * be null here.
     */
    @f("api/v1/gql/stream_view?namespace=abu&id=bus-breakingnews&version=v2&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun getIntegratedBreakingNewsStream(
        @t_2("listId") listId: String,
        @t_2("hlListId") hlListId: String,
        @t_2("count") count: Int?,
        @t_2("snippetCount") snippetCount: Int?,
    ): Result<IntegratedBreakingNewsStream>
}
