/*
 * Holds integer string resource IDs as public static fields that other classes pass to getString,
 * for example for AccountListAdapter's dialog texts and content descriptions. The lettered fields
 * carry literal numbers, while the named fields at the end take their values from the generated
 * R.string class. None of the fields is final, so any code can reassign them, and later reads then
 * see the new value.
 */
package com.quatador.mobile.platform.phoenix.core;

/**
 * String resource IDs.
 */
public final class StringResourceIds {
    /**
     * These literal values are not linked to R, so each one matches a string only while the app's
     * generated resource IDs keep the same numbers.
     */
    public static int stringIdA = 2131952520;
    public static int stringIdB = 2131952521;
    public static int stringIdC = 2131952522;
    public static int stringIdD = 2131952523;
    public static int stringIdE = 2131952524;
    public static int stringIdF = 2131952525;
    public static int stringIdG = 2131952526;
    public static int stringIdH = 2131952527;
    public static int stringIdI = 2131952528;
    public static int stringIdJ = 2131952529;
    public static int stringIdK = 2131952531;
    public static int stringIdL = 2131952532;
    public static int stringIdM = 2131952533;
    public static int stringIdN = 2131952534;
    public static int stringIdO = 2131952537;
    public static int stringIdP = 2131952538;
    public static int stringIdQ = 2131952539;
    public static int stringIdR = 2131952540;
    public static int stringIdS = 2131952541;
    public static int stringIdT = 2131952542;
    public static int stringIdU = 2131952543;
    public static int stringIdV = 2131952545;
    public static int stringIdW = 2131952546;
    public static int stringIdX = 2131952549;
    public static int stringIdY = 2131952551;
    public static int stringIdZ = 2131952554;

    public static int stringIdLowerA = 2131951621;
    public static int stringIdLowerB = 2131951622;
    public static int stringIdLowerC = 2131951659;
    public static int stringIdLowerD = 2131951773;
    public static int stringIdLowerE = 2131952421;
    public static int stringIdLowerF = 2131952489;
    public static int stringIdLowerG = 2131952490;
    public static int stringIdLowerH = 2131952491;
    public static int stringIdLowerI = 2131952492;
    public static int stringIdLowerJ = 2131952493;
    public static int stringIdLowerK = 2131952494;
    public static int stringIdLowerL = 2131952496;
    public static int stringIdLowerM = 2131952497;
    /**
     * AccountListAdapter appends this string, after a comma, to the guid in each account row's
     * content description.
     */
    public static int stringIdLowerN = 2131952498;
    public static int stringIdLowerO = 2131952499;
    public static int stringIdLowerP = 2131952500;
    public static int stringIdLowerQ = 2131952502;
    public static int stringIdLowerR = 2131952503;
    public static int stringIdLowerS = 2131952505;
    public static int stringIdLowerT = 2131952506;
    public static int stringIdLowerU = 2131952507;
    public static int stringIdLowerV = 2131952510;
    public static int stringIdLowerW = 2131952512;
    public static int stringIdLowerX = 2131952513;
    public static int stringIdLowerY = 2131952514;
    public static int stringIdLowerZ = 2131952515;

    public static int stringIdAAlt = 2131952601;
    public static int stringIdBAlt = 2131952602;
    public static int stringIdCAlt = 2131952603;
    public static int stringIdDAlt = 2131952604;
    public static int stringIdEAlt = 2131952605;
    public static int stringIdFAlt = 2131952606;
    /**
     * In AccountListAdapter this is the dialog title both when there is no network (message
     * stringIdLowerCAlt) and when a session task fails with an error other than 401 or 403
     * (message stringIdBAlt).
     */
    public static int stringIdGAlt = 2131952607;
    public static int stringIdHAlt = 2131952608;
    public static int stringIdIAlt = 2131952609;
    public static int stringIdJAlt = 2131952610;
    public static int stringIdKAlt = 2131952611;
    public static int stringIdLAlt = 2131952612;
    public static int stringIdMAlt = 2131952613;
    public static int stringIdNAlt = 2131952810;
    public static int stringIdOAlt = 2131952930;

    public static int stringIdLowerAAlt = 2131952556;
    public static int stringIdLowerBAlt = 2131952557;
    public static int stringIdLowerCAlt = 2131952558;
    public static int stringIdLowerDAlt = 2131952559;
    public static int stringIdLowerEAlt = 2131952561;
    public static int stringIdLowerFAlt = 2131952562;
    public static int stringIdLowerGAlt = 2131952563;
    public static int stringIdLowerHAlt = 2131952564;
    public static int stringIdLowerIAlt = 2131952565;
    public static int stringIdLowerJAlt = 2131952566;
    public static int stringIdLowerKAlt = 2131952567;
    public static int stringIdLowerLAlt = 2131952568;
    public static int stringIdLowerMAlt = 2131952569;
    public static int stringIdLowerNAlt = 2131952570;
    public static int stringIdLowerOAlt = 2131952571;
    public static int stringIdLowerPAlt = 2131952572;
    public static int stringIdLowerQAlt = 2131952575;
    public static int stringIdLowerRAlt = 2131952576;
    public static int stringIdLowerSAlt = 2131952583;
    public static int stringIdLowerTAlt = 2131952584;
    public static int stringIdLowerUAlt = 2131952585;
    public static int stringIdLowerVAlt = 2131952586;
    public static int stringIdLowerWAlt = 2131952587;
    public static int stringIdLowerXAlt = 2131952588;
    public static int stringIdLowerYAlt = 2131952599;
    public static int stringIdLowerZAlt = 2131952600;

    /**
     * These take their values from R.string, so they follow whatever IDs the build generates for
     * the named resources.
     */
    public static int accountType = R.string.phnx_account_type;
    public static int airplaneModeError = R.string.phoenix_airplane_mode_error;
    public static int appLockPromptDescription = R.string.phoenix_app_lock_prompt_description;
    public static int appLockPromptTitle = R.string.phoenix_app_lock_prompt_title;
    public static int cancelLabel = R.string.phoenix_cancel_label;
    public static int deviceSettingsMessage = R.string.phoenix_device_settings_message;
    public static int deviceSettingsTitle = R.string.phoenix_device_settings_title;
    public static int dismissLabel = R.string.phoenix_dismiss_label;
    public static int genericError = R.string.phoenix_generic_error;
    public static int invalidAccountMessage = R.string.phoenix_invalid_account_message;
    public static int invalidAccountTitle = R.string.phoenix_invalid_account_title;
    public static int invalidQrMessage = R.string.phoenix_invalid_qr_message;
    public static int invalidQrTitle = R.string.phoenix_invalid_qr_title;
    public static int networkError = R.string.phoenix_network_error;
    public static int noActionLabel = R.string.phoenix_no_action_label;
    public static int qrInactiveAccountMessage = R.string.phoenix_qr_inactive_account_message;
    public static int qrInactiveAccountTitle = R.string.phoenix_qr_inactive_account_title;
    public static int qrNoAccountMessage = R.string.phoenix_qr_no_account_message;
    public static int qrNoAccountTitle = R.string.phoenix_qr_no_account_title;
    public static int qrNotEnabledMessage = R.string.phoenix_qr_not_enabled_message;
    public static int qrNotEnabledTitle = R.string.phoenix_qr_not_enabled_title;
    public static int securityLockMessage = R.string.phoenix_security_lock_message;
    public static int settingsLabel = R.string.phoenix_settings_label;
    public static int signInLabel = R.string.phoenix_sign_in_label;
    public static int signInPromptMessage = R.string.phoenix_sign_in_prompt_message;
    public static int sslHandshakeError = R.string.phoenix_ssl_handshake_error;
    public static int sslPeerUnverifiedError = R.string.phoenix_ssl_peer_unverified_error;
    public static int yesActionLabel = R.string.phoenix_yes_action_label;
}
