package material;

/**
 * The sheet view of the Material bottom sheet dialog.
 */
public final class Ids {
    public static int bottomSheet = com.google.android.material.R.id.design_bottom_sheet;
}
