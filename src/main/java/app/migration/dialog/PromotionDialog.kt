/*
 * Shows a promotion pop-up and a follow-up feedback dialog, and logs smart-rating clicks.
 * PromotionDialog parses the pop-up's action once. Each button hands that action to the dialog's
 * dismiss handler, together with whether the press was positive. The handler runs the action's
 * side effect and reports a follow-up Action through onDismissRequest. SendRatingFeedbackDialog is
 * the follow-up for a declined rating: it can open a feedback email. Both dialogs log the chosen
 * button text through sendRating, which sends nothing for null or empty text.
 */
package app.migration.dialog

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.extensions.requestInAppReview
import app.extensions.sendFeedbackEmail
import app.extensions.sendYi13nEvent
import analytics.LogKey
import analytics.LogSource
import app.mailing.Action
import app.migration.dialog.MigrationDialog.Action.DeepLink
import app.migration.dialog.MigrationDialog.Action.RequestMigration
import app.migration.dialog.MigrationDialog.Action.SmartRating
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusButton
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import com.quatador.mobile.client.android.abu.bus.ui.view.ButtonSpec
import com.quatador.mobile.client.android.abu.bus.ui.view.ButtonType
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import promotion.popup.PromotionPopUp

@Composable
fun PromotionDialog(
    popup: PromotionPopUp,
    cancelable: Boolean = false,
    onDismissRequest: (action: Action?) -> Unit
) {
    // Parsed once per composition and captured by both buttons, so each press reports the same
    // action and differs only in the positive flag.
    val promoAction = MigrationDialog.parseDeepLink(popup.action, LocalContext.current)
    val activity = LocalContext.current as? Activity
    // Receives null when the dialog is dismissed without a button, which is possible only when
    // cancelable is true; that case reaches the null branch and reports no follow-up.
    val handler = { result: PromoResult? ->
        val action = result?.action
        val postive = result?.positive == true
        val dismissAction = when (action) {
            is SmartRating -> {
                // For a positive press, the action text is logged and the in-app review opens with
                // no follow-up; a negative press logs the cancel text and asks the caller for
                // SendMail.
                if (postive) {
                    sendRating(popup.actionText)
                    activity?.requestInAppReview()
                    null
                } else {
                    sendRating(popup.cancelText)
                    Action.SendMail
                }
            }
            is RequestMigration -> {
                if (postive) Action.Migration else null
            }
            is DeepLink -> {
                // Navigation needs an Activity, so without one a positive deep-link press just
                // closes the dialog; either way no follow-up action is reported.
                if (postive && activity != null) {
                    action.navigate(activity)
                }
                null
            }
            // Also covers a pop-up whose action parsed to null: both buttons then only close the
            // dialog.
            null -> null
        }
        onDismissRequest(dismissAction)
    }

    // Title and built-in button texts are left empty because the content lambda draws its own
    // title, text and buttons and closes through dismissRequested.
    BusDialog(
        titleContent = PromotionDialogSingletons.content,
        title = "",
        positiveText = "",
        negativeText = "",
        dismissValue = null,
        dismissible = cancelable,
        onDismiss = handler,
        content = { dismissRequested, _, _, _ ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .background(colorResource(app.res.ValueIds.promotionBannerBackground))
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Falls back to the default banner drawable when the pop-up has no bannerRes;
                    // ContentScale.None draws it at its own size.
                    Image(
                        painter = painterResource(id = popup.bannerRes ?: app.res.DrawableIds.promotionBannerDefault),
                        contentDescription = null,
                        modifier = Modifier
                            .wrapContentSize()
                            .align(Alignment.Center)
                            .padding(vertical = 14.dp),
                        contentScale = ContentScale.None
                    )
                }
                Text(
                    text = popup.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF26282A),
                    modifier = Modifier.padding(top = 24.dp)
                )

                val scrollState = rememberScrollState()
                // weight(1F, false) measures the description after the other children and caps it
                // at the space left, so long text scrolls inside that space and the buttons below
                // stay visible.
                Text(
                    text = popup.description,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1F, false)
                        .verticalScroll(scrollState)
                        .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 0.dp),
                    color = BusTheme.localBusColors.current.text_primary,
                    textAlign = TextAlign.Center
                )

                BusButton(
                    text = popup.actionText,
                    modifier = Modifier.padding(top = 24.dp),
                    onClick = {
                        dismissRequested(PromoResult(promoAction, true))
                    }
                )
                BusButton(
                    text = popup.cancelText,
                    modifier = Modifier.padding(bottom = 12.dp),
                    spec = ButtonSpec(ButtonType.Tertiary),
                    onClick = {
                        dismissRequested(PromoResult(promoAction, false))
                    }
                )
            }
        }
    )
}

@Composable
fun SendRatingFeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The string from sendFeedbackNegative labels the positive button and is the text logged for
    // it; the string from sendFeedbackPositive labels the negative button, and sendFeedbackMessage
    // is the message body.
    val negativeFeedback = context.getString(ResourceIds.sendFeedbackPositive)
    val positiveFeedback = context.getString(ResourceIds.sendFeedbackNegative)
    val sendFeedbackTitle = context.getString(ResourceIds.sendFeedbackTitle)
    val positiveButtonText = context.getString(ResourceIds.sendFeedbackMessage)
    BusDialogDefaults.textDialog(
        title = sendFeedbackTitle,
        negativeButtonText = negativeFeedback,
        positiveButtonText = positiveFeedback,
        message = positiveButtonText,
        onButtonClick = { clicked ->
            if (clicked == true) {
                (context as? Activity)?.let {
                    // The email is sent only when the context is an Activity; the rating is logged
                    // either way.
                    val title = context.getString(ResourceIds.feedbackMailSubject)
                    it.sendFeedbackEmail(title);
                }
                sendRating(positiveFeedback)
            } else {
                sendRating(negativeFeedback)
            }
            onDismiss()
        }
    )
}

fun sendRating(rating: String?) {
    sendSmartRating(rating)
}

private fun sendSmartRating(action: String?) {
    // A null or empty label, such as a pop-up with no action text, sends no event at all.
    if (!action.isNullOrEmpty()) {
        // Each event is tagged with the SmartRating source and carries the button label under
        // LogKey.ACTION.
        sendYi13nEvent("smart_rating_click") {
            source(LogSource.SmartRating)
            extras {
                put(LogKey.ACTION, action)
            }
        }
    }
}
