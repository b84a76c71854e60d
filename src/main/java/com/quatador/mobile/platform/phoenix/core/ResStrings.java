/*
 * Public static handles to the string resource ids used for the airplane-mode, no-network,
 * page-load and web view errors and for the cancel, dismiss, retry and settings button labels.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResStrings {
    /**
     * Each field holds an R.string id, not the text. Turn it into text with getString on a
     * Context.
     */
    public static int airplaneModeMessage = R.string.phoenix_airplane_mode_message;
    public static int airplaneModeTitle = R.string.phoenix_airplane_mode_title;
    public static int cancelButton = R.string.phoenix_cancel_label;
    public static int dismissButton = R.string.phoenix_dismiss_label;
    public static int errorDialogMessage = R.string.phoenix_error_dialog_message;
    public static int genericErrorText = R.string.phoenix_generic_error_text;
    public static int networkErrorTitle = R.string.phoenix_network_error_title;
    public static int noNetworkTitle = R.string.phoenix_no_network_title;
    public static int pageLoadError = R.string.phoenix_page_load_error;
    public static int retryButton = R.string.phoenix_retry_button;
    public static int settingsButton = R.string.phoenix_settings_label;
    public static int webViewInitError = R.string.phoenix_web_view_init_error;
    public static int webViewLoadError = R.string.phoenix_web_view_load_error;
    public static int webViewMissingError = R.string.phoenix_web_view_missing_error;
}
