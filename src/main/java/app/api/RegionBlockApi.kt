/*
 * Runs a fixed saved query named region-block-check. The Response keeps the status and headers
 * along with the Region body.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.Region
import retrofit2.Response
import retrofit2.http.GET

interface RegionBlockApi {
    @GET("/api/v1/gql/saved_query?namespace=utility&version=v1&id=region-block-check")
    suspend fun getRegionBlock(): Result<Response<Region>>
}
