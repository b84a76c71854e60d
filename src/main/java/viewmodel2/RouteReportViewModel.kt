/*
 * Builds the content of a route report and posts route ratings, both through ApiHolder.api.
 * getRouteReportContent fetches the question set first, takes the first question's id, then
 * requests the rating histograms for that question, route and direction, and returns both as a
 * pair or a failure. postRating runs the post on the dispatcher taken from ThemeAccessor, turns
 * the HTTP status into a RatingResult and hands it to the callback on the viewModelScope
 * coroutine.
 */
package viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api2.ApiHolder
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse
import retrofit2.HttpException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.theme.ThemeAccessor

class RouteReportViewModel: ViewModel() {
    private val dispatcher = ThemeAccessor.getIoDispatcher()
    private var cachedQuestion: RouteReportQuestion? = null

    private suspend fun fetchQuestions(): Result<RouteReportQuestion> {
        // Returns cachedQuestion wrapped in a success when it is non-null, otherwise the API
        // result unchanged.
        return cachedQuestion?.let { format -> Result.success(format) } ?: ApiHolder.api.getRouteReportQuestions()
    }

    private suspend fun fetchResponses(
        questionId: Int,
        routeId: Int,
        directionId: Int
    ): Result<RouteReportResponse> {
        return ApiHolder.api.getRatingHistograms(questionId, routeId, directionId, null)
    }

    suspend fun getRouteReportContent(
        routeId: Int,
        directionId: Int
    ): Result<Pair<RouteReportQuestion, RouteReportResponse>> {
        val questionsResult = fetchQuestions()
        questionsResult.exceptionOrNull()?.let {
            return Result.failure(it)
        }
        val questions = questionsResult.getOrThrow().questions
        // Only the first question's id is used; a null list, an empty list or a null id each end
        // in a failure before any histogram request is made.
        val questionId = questions?.firstOrNull()?.questionId
            ?: return Result.failure(Exception("Fail to fetch questions"))
        val responseResult = fetchResponses(
            questionId,
            routeId,
            directionId
        )
        // Unlike a question failure, which passes through with its original exception, a histogram
        // failure is replaced by a generic exception.
        responseResult.exceptionOrNull()?.let {
            return Result.failure(Exception("Fail to fetch responses"))
        }
        return Result.success(questionsResult.getOrThrow() to responseResult.getOrThrow())
    }


    fun postRating(
        rating: RouteReportRating,
        callback: (RatingResult) -> Unit
    ) {
        // Any exception thrown in the launched coroutine, including one from the callback itself,
        // is reported as OTHER_ERROR.
        val handler = CoroutineExceptionHandler { _, _ ->
            callback(RatingResult.OTHER_ERROR)
        }
        viewModelScope.launch(handler) {
            // HTTP status code of the post, or null when none is known
            val code = withContext(dispatcher) {
                val response = ApiHolder.api.postRouteRating(rating)
                response.exceptionOrNull()?.let {
                    // A failure that is not an HttpException yields a null code, which the mapping below
                    // reports as OTHER_ERROR.
                    return@withContext (it as? HttpException)?.code()
                }
                response.getOrNull()?.code()
            }
            // For example, 400 gives NOT_THE_TIME, 204 gives SUCCESS, 500 or a null code gives
            // OTHER_ERROR.
            val responseResult = when (code) {
                400 -> RatingResult.NOT_THE_TIME
                429 -> RatingResult.OVER_5_TIME
                in 200..299 -> RatingResult.SUCCESS
                else -> RatingResult.OTHER_ERROR
            }
            callback(responseResult)
        }
    }

    enum class RatingResult {
        NOT_THE_TIME,
        OVER_5_TIME,
        SUCCESS,
        OTHER_ERROR
    }
}
