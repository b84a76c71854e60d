/*
 * Picks at most one promotion pop-up for the current screen and shows it as a non-cancelable
 * migration dialog. It then turns that dialog's button results into navigation, a migration
 * callback, an in-app review request or a follow-up email confirmation dialog. selectPromotion
 * sits in the companion object, and showPromotion passes its pick to the dialog. Results arrive
 * under the keys "bus_common_action_app_promo" and "bus_common_action_send_mail_confirm" only
 * after listenForResults has registered its listeners on the held activity.
 */
package app.migration.dialog

import analytics.AnalyticsEvent
import analytics.LogKey
import analytics.LogSource
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.CommonDialogFragment
import app.extensions.requestInAppReview
import app.extensions.sendFeedbackEmail
import app.extensions.setFragmentResultListenerWithCallbacks
import app.extensions.showDialogFragment
import app.extensions.showDialogSafely
import app.extensions.sendYi13nEvent
import app.extensions.sendScreenEvent
import app.navigation.ScreenRoute
import app.res.R
import promotion.popup.PromotionPopUp
import promotion.popup.PromotionPopUpManager

class SmartRatingHelper(private val activity: AppCompatActivity) {

    companion object {

        /**
         * Scans managers in argument order and returns the first one's pop-up for the route, or
         * null when none has one. Managers before the chosen one are left untouched. The chosen
         * one and every later manager that also has a pop-up for this route record the page as
         * shown. Example: with managers A, B, C where only B and C have pop-ups, B's pop-up is
         * returned and both B and C record the route.
         */
        fun selectPromotion(
            currentScreenRoute: ScreenRoute,
            vararg pendingPromotionPopUpManagers: PromotionPopUpManager
        ): PromotionPopUp? {
            // Select first promo to show. We'll show one promo at a time.
            val selectedPromoIndex =
                pendingPromotionPopUpManagers.indexOfFirst {
                    return@indexOfFirst it.getPopUpToShow(currentScreenRoute) != null
                }

            if (selectedPromoIndex == -1) {
                return null
            }

            val selectedPromoManager = pendingPromotionPopUpManagers[selectedPromoIndex]
            // The pop-up is fetched a second time rather than kept from the scan, so the block
            // below runs only if this call also returns non-null.
            val popUpToShow = selectedPromoManager.getPopUpToShow(currentScreenRoute)

            popUpToShow?.let {
                selectedPromoManager.recordPageShown(currentScreenRoute)
                // Also record the page as shown for every following promo
                // that has a pop-up to show on this page.
                (selectedPromoIndex + 1 until pendingPromotionPopUpManagers.size)
                    .forEach { index ->
                        val promotionPopUpManager = pendingPromotionPopUpManagers.getOrNull(index)
                        if (promotionPopUpManager?.getPopUpToShow(currentScreenRoute) != null) {
                            promotionPopUpManager.recordPageShown(currentScreenRoute)
                        }
                    }

                // Only a pop-up named "smartRating" sends a screen event; other names send
                // nothing.
                when (it.promotionName) {
                    "smartRating" -> sendScreenEvent(
                        event = AnalyticsEvent.SmartRating,
                        block = { source(LogSource.SmartRating) }
                    )
                }
            }

            return popUpToShow
        }

        /**
         * Opens a feedback email to the address in the feedback_email string resource, reached
         * after the user accepts the email confirmation dialog.
         */
        private fun showConfirmation(activity: AppCompatActivity) {
            activity.run {
                sendFeedbackEmail(this.getString(R.string.feedback_email))
            }
        }

        private fun parseResult(bundle: Bundle): MigrationDialog.Action? {
            return MigrationDialog.getDeepLinkFromArguments(bundle)
        }

        /**
         * The positive button text of the result bundle is logged as the click value when the user
         * accepts the rating prompt.
         */
        private fun getRatingValue(bundle: Bundle): String? {
            return MigrationDialog.getPositiveText(bundle)
        }

        /**
         * The negative button text is logged as the click value when the user declines the rating
         * prompt.
         */
        private fun getEmailAddress(bundle: Bundle): String? {
            return MigrationDialog.getNegativeText(bundle)
        }
    }

    /**
     * Shows the dialog on the passed activity, which need not be the held one. Does nothing when
     * no manager has a pop-up for the route.
     */
    fun showPromotion(
        activity: AppCompatActivity,
        currentScreenRoute: ScreenRoute,
        vararg pendingPromotionPopUpManagers: PromotionPopUpManager
    ) {
        selectPromotion(currentScreenRoute, *pendingPromotionPopUpManagers)?.let {
            activity.showDialogFragment(
                MigrationDialog.Builder(
                    dialogAction = "bus_common_action_app_promo"
                )
                    .setPopup(it)
                    .setCancelable(false)
                    .build(),
                "app_prompt"
            )
        }
    }

    /**
     * Registers both result listeners with the held activity as owner. A positive result navigates
     * for a deep link, invokes the optional callback for a migration request, or logs and requests
     * an in-app review for smart rating. A null action is ignored.
     */
    fun listenForResults(onRequestMigration: (() -> Unit)? = null) {
        activity.supportFragmentManager.setFragmentResultListenerWithCallbacks(
            "bus_common_action_app_promo",
            activity,
            onPositive = { result ->
                when (val action = parseResult(result)) {
                    is MigrationDialog.Action.DeepLink -> {
                        action.navigate(activity)
                    }

                    is MigrationDialog.Action.RequestMigration -> {
                        onRequestMigration?.invoke()
                    }

                    is MigrationDialog.Action.SmartRating -> {
                        sendClick(getRatingValue(result))
                        activity.requestInAppReview()
                    }

                    null -> {
                    }
                }
            },
            onNegative = { result ->
                when (parseResult(result)) {
                    is MigrationDialog.Action.DeepLink -> {
                    }

                    is MigrationDialog.Action.RequestMigration -> {
                    }

                    is MigrationDialog.Action.SmartRating -> {
                        sendClick(getEmailAddress(result))

                        // Declining the rating prompt asks whether to send feedback by email; that
                        // dialog's answer is handled by the second listener below.
                        CommonDialogFragment.Builder("bus_common_action_send_mail_confirm")
                            .setTitle(activity.getString(R.string.rating_ask_email_title))
                            .setMessage(activity.getString(R.string.rating_ask_email))
                            .setPositiveText(activity.getString(R.string.rating_ask_email_positive))
                            .setNegativeText(activity.getString(R.string.rating_ask_email_negative))
                            .build()
                            .showDialogSafely(
                                activity.supportFragmentManager,
                                "fragment_send_mail_confirm"
                            )
                    }
                    null -> {
                    }
                }
            }
        )

        // Each answer logs its button label as the click value, and only the positive answer opens
        // the email.
        activity.supportFragmentManager.setFragmentResultListenerWithCallbacks(
            "bus_common_action_send_mail_confirm",
            activity,
            onPositive = {
                sendClick(activity.getString(R.string.rating_ask_email_positive))
                showConfirmation(activity)
            },
            onNegative = {
                sendClick(activity.getString(R.string.rating_ask_email_negative))
            }
        )
    }

    private fun sendClick(value: String?) {
        // Null or empty values, such as a bundle without button text, are not logged.
        if (value.isNullOrEmpty()) return

        sendYi13nEvent(
            event = "smart_rating_click",
            block = {
                source(LogSource.SmartRating)
                extras {
                    put(key = LogKey.ACTION, value = value)
                }
            }
        )
    }
}
