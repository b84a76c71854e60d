package com.quatador.mobile.platform.phoenix.core;

public final class DrawableResourceIds {
    public static int invalidAccountIcon = R.drawable.phoenix_invalid_account_icon;
    public static int noActionIcon = R.drawable.phoenix_no_action_icon;
    public static int yesActionIcon = R.drawable.phoenix_yes_action_icon;
}
