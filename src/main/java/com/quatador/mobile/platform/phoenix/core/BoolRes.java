package com.quatador.mobile.platform.phoenix.core;

public final class BoolRes {
    public static int accountAutoRecoveryEnabled = R.bool.phoenix_account_auto_recovery_enabled;
    public static int debugPreconditionChecksEnabled = R.bool.phoenix_debug_precondition_checks_enabled;
    public static int forceDefaultNotificationIcon = R.bool.phoenix_force_default_notification_icon;
}
