package region

import app.api2.RegionChecker

/**
 * The region-block check of the dashboard and the favourites widget. The reply's body is not read:
 * a successful reply means the region is allowed, a failed one (an error status) that it is blocked.
 */
class RegionStatus {

    class RegionInfo(val isAllowed: Boolean)

    suspend fun fetchRegionInfo(): RegionInfo = RegionInfo(RegionChecker.checkRegionAllowed().isSuccess)

    /**
     * Non-null, the blocked region's info, when the work that asks has to wait.
     */
    suspend fun delay(): RegionInfo? = fetchRegionInfo().takeUnless { it.isAllowed }
}
