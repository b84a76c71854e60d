/*
 * Wraps a crumb API service in suspend calls that return the unwrapped result and throw when the
 * call failed. fetchTrees turns the challenge list into plant trees. It sorts each challenge's
 * levels with the nested comparator, highest degree first, and reads badge data from the first
 * level that has badges. The treeId property stores nothing in the repository and reads and writes
 * a preference instead.
 */
package loyalty.plant

import app.activity.AppPreferences
import app.api2.CrumbApi
import app.api2.CrumbRetrofit
import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.atos.ATOS
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult
import com.quatador.mobile.client.android.abu.bus.model.loyalty.SystemTotal
import plant.PlantTree

/**
 * The service defaults to the shared CrumbRetrofit.api instance; passing another CrumbApi changes
 * the target of every call below.
 */
class LoyaltyPlantProgramRepository(private val service: CrumbApi = CrumbRetrofit.api) {

    suspend fun getCrumb(): Crumb {
        return service.getCrumb().getOrThrow()
    }

    suspend fun dryRunCheckIn(payload: DoActionPayload): DoActionResult {
        return service.doDryRunAction(payload).getOrThrow()
    }

    suspend fun doActionCheckIn(payload: DoActionPayload): DoActionResult {
        return service.doAction(payload).getOrThrow()
    }

    suspend fun fetchTreeAmount(): SystemTotal {
        return service.getSystemTotal().getOrThrow()
    }

    suspend fun checkATOS(): ATOS {
        return service.getTerms().getOrThrow()
    }

    suspend fun fetchTrees(): List<PlantTree> {
        // A null challenge list gives an empty tree list rather than an error.
        val challenges = service.getChallenges().getOrThrow().challenges.orEmpty()
        // A challenge is dropped if it lacks an id, execution counts, degree, name or tag, or if
        // its details end up null.
        return challenges.mapNotNull { challenge ->
            PlantTree(
                id = challenge.defaultChallengeLevelId ?: return@mapNotNull null,
                maxExecution = challenge.maxExecutionTimes ?: return@mapNotNull null,
                currentExecution = challenge.currentExecutionTimes ?: return@mapNotNull null,
                degree = challenge.degree ?: return@mapNotNull null,
                name = challenge.name ?: return@mapNotNull null,
                groupName = challenge.tag ?: return@mapNotNull null,
                images = ArrayList<String>().apply {
                    // Each level adds its first badge's first icon URL in degree order, and
                    // getOrNull(0) keeps only the first one added. For example, levels of degree 3
                    // with no badges and degree 1 with icon "a" give "a".
                    challenge.challengeLevels.orEmpty().sortedWith(ChallengeLevelDegreeComparator())
                        .mapNotNull {
                            it.rewardBadges?.getOrNull(0)?.icons?.getOrNull(0)?.url?.let(::add)
                        }
                }.getOrNull(0),
                // Only ongoing challenges get details; a null state or any other state is filtered out below
                details = if (challenge.state == Challenges.STATE.ONGOING) {
                    // An ongoing challenge without any level that has badges is skipped.
                    (challenge.challengeLevels.orEmpty().sortedWith(ChallengeLevelDegreeComparator())
                        .firstOrNull { it.rewardBadges != null } ?: return@mapNotNull null)
                        .rewardBadges?.firstNotNullOfOrNull { it }.let {
                            // If every badge in the chosen level is null, details still exist with
                            // all fields null, so the tree is kept.
                            PlantTree.PlantTreeDetails(
                                tag = it?.id,
                                description = it?.longDescription,
                                name = it?.name,
                                iconUrl = it?.icons?.firstOrNull()?.url,
                                shortDescription1 = it?.shortDescription1,
                                shortDescription2 = it?.shortDescription2
                            )
                        }
                } else null,
                quotes = challenge.challengeLevels.orEmpty().sortedWith(
                    ChallengeLevelDegreeComparator()
                ).firstOrNull { it.rewardBadges != null }
                    ?.rewardBadges?.firstNotNullOfOrNull { it }?.greetings
                    .orEmpty()
            ).takeIf { it.details != null }
        }
    }

    /**
     * The value lives in AppPreferences, so every repository instance sees the same id, and it
     * outlasts this object.
     */
    var treeId: String
        get() = AppPreferences.latestCompletedTreeId
        set(treeId) { AppPreferences.latestCompletedTreeId = treeId }

    // Orders challenge levels by degree, highest first; a missing degree sorts last
    class ChallengeLevelDegreeComparator :
        Comparator<Challenges.Challenge.ChallengeLevel> {
        /**
         * Swapping the arguments gives descending order, and a null degree becomes Int.MIN_VALUE.
         * For example, degrees 2, null and 5 sort as 5, 2, null.
         */
        override fun compare(
            o1: Challenges.Challenge.ChallengeLevel,
            o2: Challenges.Challenge.ChallengeLevel
        ) = (o2.degree ?: Int.MIN_VALUE).compareTo(o1.degree ?: Int.MIN_VALUE)
    }
}
