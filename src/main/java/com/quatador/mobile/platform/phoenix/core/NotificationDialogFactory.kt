package com.quatador.mobile.platform.phoenix.core

import android.view.View

/**
 * Builds FloatingNotificationDialogs through the dialog's companion Builder.
 */
object NotificationDialogFactory {

    /** A dialog with an icon on a secondary background and no buttons. */
    fun create(
        title: String,
        description: String,
        icon: Int,
        showCloseIcon: Boolean,
        secondaryIcon: Int,
        dismissOnTouchOutside: Boolean,
        bottomOffsetRatio: Int
    ): FloatingNotificationDialog = FloatingNotificationDialog.Builder
        .setTitleText(title)
        .setContentText(description)
        .setIconResId(icon)
        .setLeftBackgroundResId(secondaryIcon)
        .setShouldShowCloseButton(showCloseIcon)
        .setAllowBackgroundInteraction(dismissOnTouchOutside)
        .setBottomOffsetRatio(bottomOffsetRatio)
        .build()

    /** A dialog with an icon loaded from iconUrl (iconResId until then) and two buttons. */
    @JvmStatic
    fun create(
        title: String,
        content: String,
        iconUrl: String?,
        leftBackgroundResId: Int,
        iconResId: Int,
        showCloseButton: Boolean,
        allowBackgroundInteraction: Boolean,
        button1Text: String,
        button1Listener: View.OnClickListener?,
        button2Text: String,
        button2Listener: View.OnClickListener?
    ): FloatingNotificationDialog = FloatingNotificationDialog.Builder
        .setTitleText(title)
        .setContentText(content)
        .setIconUrl(iconUrl)
        .setLeftBackgroundResId(leftBackgroundResId)
        .setIconResId(iconResId)
        .setShouldShowCloseButton(showCloseButton)
        .setAllowBackgroundInteraction(allowBackgroundInteraction)
        .setButton1Text(button1Text, button1Listener)
        .setButton2Text(button2Text, button2Listener)
        .build()
}
