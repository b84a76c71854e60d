/*
 * Asks the promotion applier whether a pop-up belongs on the search route, handing it two pop-up
 * managers: one built by forLoginPrompt and one by forSmartRatingPrompt. A null result means no
 * promotion is shown.
 */
package app.search.viewmodel2

import app.navigation.ScreenRoute
import promotion.PromotionApplier
import promotion.popup.PromotionPopUp
import promotion.popup.PromotionPopUpManager

internal class AppPromoCheck(
    private val showAppPromoUseCase: PromotionApplier = PromotionApplier()
) {
    /**
     * Both managers are built only on first access, so their factories run at the first
     * shouldShowPromo call and the results are reused afterwards.
     */
    private val primaryConfig: PromotionPopUpManager by lazy(PrimaryConfigProvider)
    private val secondaryConfig: PromotionPopUpManager by lazy(SecondaryConfigProvider)

    fun shouldShowPromo(): PromotionPopUp? =
        showAppPromoUseCase.apply(ScreenRoute.RouteSearch, primaryConfig, secondaryConfig)

    private object PrimaryConfigProvider : () -> PromotionPopUpManager {
        override operator fun invoke(): PromotionPopUpManager = PromotionPopUpManager.forLoginPrompt()
    }

    private object SecondaryConfigProvider : () -> PromotionPopUpManager {
        override operator fun invoke(): PromotionPopUpManager = PromotionPopUpManager.forSmartRatingPrompt()
    }
}
