package promotion.popup

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import app.activity.AppPreferences
import app.context.ContextHolder
import app.navigation.ScreenRoute
import app.remoteconfig.RemoteConfig
import app.settings.AppSettings
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import java.util.Calendar

/**
 * A class that manages when to show the [PromotionPopUp]s for different types of prompts.
 */
@StabilityInferred(parameters = 1)
class PromotionPopUpManager @VisibleForTesting internal constructor(
    private val popUp: PromotionPopUp?,
    private val shouldShowPrompt: () -> Boolean = { true }
) {
    companion object {
        fun forLoginPrompt(): PromotionPopUpManager {
            // Only logged-out users get the login prompt; the check runs on every call, not at
            // construction.
            return PromotionPopUpManager(RemoteConfig.loginPrompt, { PhoenixAccountManager.getInstance(ContextHolder.context).isLoggedIn(ContextHolder.context).not() })
        }

        fun forMemberPlantPrompt2(): PromotionPopUpManager {
            // The default condition always allows, so only remote config and stored prefs gate
            // this prompt.
            return PromotionPopUpManager(RemoteConfig.memberPlantPrompt2)
        }

        fun forMemberPlantPrompt(): PromotionPopUpManager {
            return PromotionPopUpManager(RemoteConfig.memberPlantPrompt)
        }

        fun forPodcastPrompt(): PromotionPopUpManager {
            return PromotionPopUpManager(RemoteConfig.podcastPrompt)
        }

        fun forSmartRatingPrompt(): PromotionPopUpManager {
            return PromotionPopUpManager(RemoteConfig.smartRatingPrompt, {
                // Device-local hour, inclusive range: shown from 10:00 through 16:59.
                val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                currentHour in 10..16
            })
        }
    }

    /**
     * Records that the prompt has been shown on a particular page.
     */
    fun recordPageShown(page: ScreenRoute, currentTsInMS: Long = System.currentTimeMillis()) {
        // No-op without a remote popup or for a page it does not enable, so nothing is stored.
        if (popUp == null) return

        val pageName = page.code
        if (!popUp.enablePages.containsKey(pageName)) return

        val promotionResetKey = popUp.resetKey

        val prefs = AppPreferences.PromotionPromptPrefs
        // Saving the current reset key makes later getPopUpToShow calls reach the frequency check
        // instead of returning the popup at once.
        prefs.saveLastSeen(popUp.promotionName, pageName, currentTsInMS)
        prefs.saveResetKey(popUp.promotionName, pageName, promotionResetKey)

    }

    /**
     * Records [PromotionPopUp] is [ScreenRoute.DashBoard] page.
     *
     */
    fun recordDashboardShown(currentTsInMS: Long = System.currentTimeMillis()) {
        recordPageShown(ScreenRoute.DashBoard, currentTsInMS)
    }

    /**
     * @param page: the current page
     * @param currentTsInMS: the current time in milliseconds, default to time now.
     * @return a [PromotionPopUp] object that should be shown on the [page]. `null` if there is no prompt that should be shows.
     */
    fun getPopUpToShow(page: ScreenRoute, currentTsInMS: Long = System.currentTimeMillis()): PromotionPopUp? {
        // Checked first, so a global disable overrides every other rule.
        if (AppSettings.isPromotionDisabled()) {
            return null
        }

        // 1. if no popUp conditions are satisfied, i.e login, then return
        if (shouldShowPrompt?.invoke() == false) return null

        // 2. If there is no remote popUp from the remote config, return
        if (popUp == null) return null

        // 3. If the current page does not enable the popUp, return
        val pageName = page.code
        if (!popUp.enablePages.containsKey(pageName)) return null

        // saved resetKey
        val prefs = AppPreferences.PromotionPromptPrefs
        // Stored per promotion and page, so each page keeps its own history.
        val savedResetKey = prefs.getResetKey(popUp.promotionName, pageName)

        // minFrequencyBetweenPromos from remoteConfig
        val minFrequencyInSec = popUp.enablePages[pageName]

        // check resetKey
        // if the reset key is different, reset this promotion popUp.
        if (savedResetKey != popUp.resetKey) {
            // A new reset key shows the popup at once, ignoring frequency; it keeps showing until
            // recordPageShown stores the key.
            return popUp
        }

        // 4. check minFrequencyBetweenPromos to determine whether to show the prompt or not

        // if frequency is null, the prompt is not shown again for the same reset key
        return if (minFrequencyInSec == null) null else {
            // Never seen counts as 0, so the duration is the whole timestamp and the wait has
            // passed.
            val lastSessionTs = prefs.getLastSeen(popUp.promotionName, pageName) ?: 0L
            val duration = currentTsInMS - lastSessionTs
            // Strictly greater: with 3600 s, last seen at 1,000,000 ms and now 4,600,000 ms, this
            // gives 0 and no popup; one millisecond later it shows.
            if (duration - minFrequencyInSec * 1000 > 0) {
                popUp
            } else {
                //  waiting time has not passed
                null
            }
        }
    }

    /**
     * @return a [PromotionPopUp] object that should be shown on the [ScreenRoute.DashBoard]. `null` if there is no prompt that should be shows.
     */
    fun getDashboardPopUp(currentTsInMS: Long = System.currentTimeMillis()): PromotionPopUp? {
        return getPopUpToShow(ScreenRoute.DashBoard, currentTsInMS)
    }

    /**
     * @return a [PromotionPopUp] object that should be shown on the [ScreenRoute.Estimation]. `null` if there is no prompt that should be shows.
     */
    fun getEstimationPopUp(currentTsInMS: Long = System.currentTimeMillis()): PromotionPopUp? {
        return getPopUpToShow(ScreenRoute.Estimation, currentTsInMS)
    }

    /**
     * @return a [PromotionPopUp] object that should be shown on the [ScreenRoute.EstimationExit]. `null` if there is no prompt that should be shows.
     */
    fun getEstimationExitPopUp(currentTsInMS: Long = System.currentTimeMillis()): PromotionPopUp? {
        // Unlike getPopUpToShow, no frequency applies here, so the popup shows at most once per
        // reset key.
        if (AppSettings.isPromotionDisabled()) return null
        if (!shouldShowPrompt.invoke()) return null
        val pageName = ScreenRoute.EstimationExit.code

        // If the current page does not enable the popUp, return
        if (popUp == null) return null
        if (!popUp.enablePages.containsKey(pageName)) return null

        // saved resetKey
        val prefs = AppPreferences.PromotionPromptPrefs
        val savedResetKey = prefs.getResetKey(popUp.promotionName, pageName)

        // check reset key
        val promotionResetKey = popUp.resetKey
        // recordPageShown stores this key on the third exit, so later exits stop here and are not
        // counted.
        if (savedResetKey == promotionResetKey) return null // reset key = savedResetKey -> this promotion has been seen

        // reset the exitCount if new reset key is found
        val lastCheckResetKey = prefs.getLastCheckResetKey(popUp.promotionName, pageName)
        // A new reset key restarts the exit count from zero.
        if (lastCheckResetKey != promotionResetKey) {
            prefs.saveLastCheckResetKey(popUp.promotionName, pageName, promotionResetKey)
            prefs.saveExitCount(popUp.promotionName, pageName, 0)
        }
        var exitCount = prefs.getExitCount(popUp.promotionName, pageName)

        exitCount += 1
        // The count is saved before the check, so it survives across sessions.
        prefs.saveExitCount(popUp.promotionName, pageName, exitCount)

        // when the user exits the Estimation page for the third time, return the PromotionPopUp
        if (exitCount == 3) {
            // Recorded here, unlike getPopUpToShow, so the caller need not record it.
            recordPageShown(ScreenRoute.EstimationExit, currentTsInMS)
            return popUp
        }

        return null
    }
}
