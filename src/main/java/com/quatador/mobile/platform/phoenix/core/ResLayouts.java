/*
 * Public static handle to the web view activity's layout id.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResLayouts {
    public static int webViewActivity = R.layout.phoenix_web_view_activity;
}
