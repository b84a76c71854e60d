package com.quatador.mobile.platform.phoenix.core;

public final class AttributeIds {
    public static int bottomOffsetAttr = R.attr.phoenixBottomOffsetRatio;
}
