package com.quatador.mobile.platform.phoenix.core;

public final class DrawableIds {
    public static int addAccountIcon = R.drawable.phoenix_add_account_icon;
    public static int defaultImage = R.drawable.phoenix_default_image;
    public static int defaultNotificationIcon = R.drawable.phoenix_default_notification_icon;
    public static int dialogBackground = R.drawable.phoenix_dialog_background;
    public static int footerBackground = R.drawable.phoenix_footer_background;
    public static int icon = R.drawable.phoenix_qr_dialog_icon;
    public static int iconSecondary = R.drawable.phoenix_qr_dialog_secondary_icon;
    public static int manageAccountsIcon = R.drawable.phoenix_manage_accounts_icon;
    public static int trapDialogImage = R.drawable.phoenix_trap_dialog_image;
    public static int trapDialogImageFallback = R.drawable.phoenix_trap_dialog_image_fallback;
}
