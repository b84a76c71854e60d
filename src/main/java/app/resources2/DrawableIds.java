package app.resources2;

import app.R;

/**
 * Holds drawable ids in reassignable static fields. Most are toast backgrounds, icons, icon
 * backgrounds and the progress drawable; the rest are a train info chevron and arrow and edit
 * icons.
 */
public final class DrawableIds {
    public static int backgroundDark = R.drawable.toast_background_dark;
    public static int backgroundLight = R.drawable.toast_background_light;
    /**
     * chevron reads ic_train_info_chevron, which is not a toast drawable.
     */
    public static int chevron = R.drawable.ic_train_info_chevron;
    public static int icAttention = R.drawable.ic_toast_attention;
    public static int icClose = R.drawable.ic_toast_close;
    public static int icSuccess = R.drawable.ic_toast_success;
    public static int ic_arrow_next = R.drawable.ic_arrow_next;
    public static int ic_edit = R.drawable.ic_edit;
    public static int iconBackgroundDefault = R.drawable.toast_icon_background_default;
    public static int iconBackgroundStyle1 = R.drawable.toast_icon_background_style1;
    public static int iconBackgroundStyle3 = R.drawable.toast_icon_background_style3;
    public static int iconBackgroundStyle4 = R.drawable.toast_icon_background_style4;
    /**
     * Style 5 is the only icon background that comes in separate dark and light drawables.
     */
    public static int iconBackgroundStyle5Dark = R.drawable.toast_icon_background_style5_dark;
    public static int iconBackgroundStyle5Light = R.drawable.toast_icon_background_style5_light;
    public static int progressDrawable = R.drawable.toast_progress_drawable;
}
