/*
 * Declares Retrofit endpoints for breaking-news streams. Each path fixes namespace, region, site,
 * language and device in its query string, and Retrofit appends the @Query parameters to it. Every
 * response is wrapped in Result, which needs the Result call adapter registered in
 * BreakingNewsApiHolder.
 */
package news.breaking2

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.BreakingPagination
import com.quatador.mobile.client.android.abu.bus.model.IntegratedBreakingNewsStream
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BreakingNewsApi {
    @GET("/api/v1/gql/stream_view?namespace=abu&id=editorial-list&version=v1&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun getBreakingNews(
        @Query("listId") listId: String,
        @Query("count") count: Int,
        @Query("snippetCount") snippetCount: Int
    ): Result<BreakingNews>

    /**
     * Same endpoint as the GET, but it sends a BreakingPagination object as a Gson-serialized JSON
     * body in place of a count.
     */
    @POST("/api/v1/gql/stream_view?namespace=abu&id=editorial-list&version=v1&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun postBreakingNews(
        @Query("listId") listId: String,
        @Query("snippetCount") snippetCount: Int,
        @Body json: BreakingPagination
    ): Result<BreakingNews>

    /**
     * This path has no leading slash, so it resolves against the base URL's path, while the two
     * paths above resolve from the host root. A null count or snippetCount is left out of the
     * query.
     */
    @GET("api/v1/gql/stream_view?namespace=abu&id=bus-breakingnews&version=v2&region=TW&site=travel&lang=zh-Hant-TW&device=smartphone")
    suspend fun getIntegratedBreakingNewsStream(
        @Query("listId") listId: String,
        @Query("hlListId") hlListId: String,
        @Query("count") count: Int?,
        @Query("snippetCount") snippetCount: Int?,
    ): Result<IntegratedBreakingNewsStream>
}
