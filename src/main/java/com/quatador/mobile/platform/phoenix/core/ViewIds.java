/*
 * Public static handles to the view ids of the animated prompt and the tooltip.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ViewIds {
    public static int animatedPromptFade = R.id.phoenix_animated_prompt_fade;
    public static int animatedPromptScale = R.id.phoenix_animated_prompt_scale;
    public static int toolTipClose = R.id.phoenix_tool_tip_close;
    public static int toolTipMessage = R.id.phoenix_tool_tip_message;
}
