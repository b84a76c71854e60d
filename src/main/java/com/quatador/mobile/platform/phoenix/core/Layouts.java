package com.quatador.mobile.platform.phoenix.core;

public final class Layouts {
    public static int animatedPromptFragment = R.layout.phoenix_animated_prompt_fragment;
    public static int toolTipBubble = R.layout.phoenix_tool_tip_bubble;
}
