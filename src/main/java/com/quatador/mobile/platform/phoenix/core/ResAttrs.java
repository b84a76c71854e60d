/*
 * Exposes the theme-name attribute id as a public static field.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ResAttrs {
    public static int themeName = R.attr.themeName;
}
