/*
 * Exposes the style resource IDs of the light and dark device themes.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResourceIds2 {

    public static int themeLight = R.style.phoenix_sdk_Theme_Phoenix_Device;
    public static int themeDark = R.style.phoenix_sdk_Theme_Phoenix_Device_Dark;

}
