package com.quatador.mobile.platform.phoenix.core;

public final class Attrs {
    public static int toolTipBubbleColor = R.attr.toolTipBubbleColor;
}
