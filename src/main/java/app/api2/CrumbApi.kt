/*
 * Declares the loyalty membership endpoints as suspend Retrofit calls that yield Result values.
 * CrumbRetrofit installs the Result call adapter and the error handlers that turn each response
 * into a success or a failure.
 */
package app.api2

import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.atos.ATOS
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult
import com.quatador.mobile.client.android.abu.bus.model.loyalty.SystemTotal
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface CrumbApi {

    /**
     * A leading slash makes Retrofit resolve this path, and every other slash-led path here, from
     * the host root, dropping any path in the base URL; getTerms and getSystemTotal have no slash
     * and resolve under the base URL's path.
     */
    @GET("/api/membership/v2/crumb")
    suspend fun getCrumb(): Result<Crumb>

    @GET("/api/membership/v2/challengeSet/checkin_bus?appId=YOUR_APP_ID&includeProgress=true&badgeDetail=true&challengeTags=default,default-plant")
    suspend fun getChallenges(): Result<Challenges>

    @GET("api/membership/v2/tos?appId=YOUR_APP_ID")
    suspend fun getTerms(): Result<ATOS>

    @GET("api/membership/v2/badge/systemTotal?appId=YOUR_APP_ID&tag=tree")
    suspend fun getSystemTotal(): Result<SystemTotal>

    @Headers("Content-Type: application/json;charset=utf-8")
    @POST("/api/membership/v2/actions/checkin_bus")
    suspend fun doAction(@Body challenges: DoActionPayload): Result<DoActionResult>

    /**
     * Posts the same payload as doAction to its dryrun sub-path and decodes the same result type.
     */
    @Headers("Content-Type: application/json;charset=utf-8")
    @POST("/api/membership/v2/actions/checkin_bus/dryrun")
    suspend fun doDryRunAction(@Body challenges: DoActionPayload): Result<DoActionResult>
}
