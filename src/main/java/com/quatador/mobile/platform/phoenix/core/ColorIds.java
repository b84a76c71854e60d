package com.quatador.mobile.platform.phoenix.core;

public final class ColorIds {
    public static int primary = R.color.phoenix_primary;
}
