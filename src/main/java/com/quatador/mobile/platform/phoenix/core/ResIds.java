/*
 * Public static handles to the progress bar and web view ids.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResIds {
    public static int progressBar = R.id.phoenix_progress_bar;
    public static int webView = R.id.phoenix_web_view;
}
