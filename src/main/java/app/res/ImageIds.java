package app.res;

/**
 * Image drawables, set from R.drawable.
 */
public final class ImageIds
{
	public static int train_info_empty = R.drawable.train_info_empty;
	public static int train_info_offline = R.drawable.train_info_offline;
}
