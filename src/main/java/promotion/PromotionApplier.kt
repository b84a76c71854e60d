package promotion

import app.migration.dialog.SmartRatingHelper
import app.navigation.ScreenRoute
import promotion.popup.PromotionPopUp
import promotion.popup.PromotionPopUpManager

/**
 * Entry point for promotion pop-ups; the choice itself is left entirely to SmartRatingHelper.
 */
class PromotionApplier {
    /**
     * Apply promotion
     *
     * @param page: page where you want to show
     * @param promotions: manager(s) that need to check whether the popup is visible to show
     */
    fun apply(page: ScreenRoute, vararg promotions: PromotionPopUpManager): PromotionPopUp? {
        // Spread passes the managers in order; with none given, an empty array is forwarded.
        return SmartRatingHelper.selectPromotion(page, *promotions)
    }
}
