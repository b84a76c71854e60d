/*
 * Declares one suggestion lookup: fixed output and p2 query values, plus command, nresults and p1
 * appended on each call, returned as a Result.
 */
package app.api2

import com.quatador.mobile.client.android.abu.bus.model.GossipAPIData
import retrofit2.http.GET
import retrofit2.http.Query

interface GossipApi {
    @GET("sugg/gossip/gossip-tw-busapp/?output=sd1&p2=p,st")
    suspend fun getGossip(
        @Query("command") command: String,
        @Query("nresults") nres: String,
        @Query("p1") part: String,
    ): Result<GossipAPIData>
}
