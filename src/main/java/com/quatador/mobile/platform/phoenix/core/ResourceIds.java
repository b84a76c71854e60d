/*
 * Public, non-final statics, so any code can swap these resource ids and the light theme style at
 * runtime.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResourceIds {

    public static int iconResId = 2130903040;

    public static int titleResId = 2130903053;

    public static int subtitleResId = 2130903054;

    public static int buttonResId = 2130903064;

    public static int themeLight = R.style.phoenix_sdk_Theme_Phoenix_Device;
}
