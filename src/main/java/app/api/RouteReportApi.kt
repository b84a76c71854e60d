/*
 * Retrofit calls for route feedback: posting a rating, reading rating histograms for a question
 * and listing the questions.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RouteReportApi {

@POST("/api/feedback/v1/rating")
suspend fun postRouteRating(@Body routeReport: RouteReportRating): Result<Response<Void>>

/**
 * Qid fills the path and the rest become query parameters, so qid 2, key 15 and pathId 0 request
 * /api/feedback/v1/questions/2/ratingHistograms?routeKey=15&pathId=0. A null dateFrom is left out.
 */
@GET("/api/feedback/v1/questions/{Qid}/ratingHistograms")
suspend fun getRatingHistograms(@Path("Qid") qid: Int, @Query("routeKey") key: Int, @Query("pathId") pathId: Int, @Query("dateFrom") from: String?): Result<RouteReportResponse>

@GET("/api/feedback/v1/questions")
suspend fun getRouteReportQuestions(): Result<RouteReportQuestion>
    
}
