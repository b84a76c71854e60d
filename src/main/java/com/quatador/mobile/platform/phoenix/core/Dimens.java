package com.quatador.mobile.platform.phoenix.core;

public final class Dimens {
    public static int toolTipArrowWidth = R.dimen.phoenix_tool_tip_arrow_width;
    public static int toolTipMargin = R.dimen.phoenix_tool_tip_margin;
    public static int toolTipOffset = R.dimen.phoenix_tool_tip_offset;
    public static int toolTipWidth = R.dimen.phoenix_tool_tip_width;
}
