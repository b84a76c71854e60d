/*
 * Keeps dimension resource ids in two forms: literals whose names repeat their own hex values, and
 * named fields copied from the R.dimen entry of the same name when the class initializes. No field
 * reads another field of this class, so reordering them changes nothing.
 */
package app.res;

public final class DimenIds
{
	/**
	 * Every literal shares the high bytes 0x7F07 and differs only in its low 16 bits; 0x7F0704C3,
	 * for instance, is entry 0x04C3 under package byte 0x7F and type byte 0x07.
	 */
	public static int dimen_7F070052 = 0x7F070052;
	public static int dimen_7F070053 = 0x7F070053;
	public static int dimen_7F070073 = 0x7F070073;
	public static int dimen_7F070074 = 0x7F070074;
	public static int dimen_7F070076 = 0x7F070076;
	public static int dimen_7F070080 = 0x7F070080;
	public static int dimen_7F070081 = 0x7F070081;
	public static int dimen_7F070082 = 0x7F070082;
	public static int dimen_7F070087 = 0x7F070087;
	public static int dimen_7F070088 = 0x7F070088;
	public static int dimen_7F0700BA = 0x7F0700BA;
	public static int dimen_7F0702C0 = 0x7F0702C0;
	public static int dimen_7F0703A5 = 0x7F0703A5;
	public static int dimen_7F0703A6 = 0x7F0703A6;
	public static int dimen_7F0704A8 = 0x7F0704A8;
	public static int dimen_7F0704A9 = 0x7F0704A9;
	public static int dimen_7F0704AC = 0x7F0704AC;
	public static int dimen_7F0704AD = 0x7F0704AD;
	public static int dimen_7F0704AF = 0x7F0704AF;
	public static int dimen_7F0704B0 = 0x7F0704B0;
	public static int dimen_7F0704B3 = 0x7F0704B3;
	public static int dimen_7F0704C3 = 0x7F0704C3;
	/**
	 * These fields are static but not final, so they are not compile-time constants and cannot be
	 * used as switch case labels; they are kept sorted by name.
	 */
	public static int adBannerSpacing = R.dimen.adBannerSpacing;
	public static int avatarBorder = R.dimen.avatarBorder;
	public static int avatarSize = R.dimen.avatarSize;
	public static int dimen11 = R.dimen.dimen11;
	public static int dimen22 = R.dimen.dimen22;
	public static int dividerInset = R.dimen.dividerInset;
	public static int histogramBarMinWidth = R.dimen.histogramBarMinWidth;
	public static int horizontalMargin = R.dimen.horizontalMargin;
	public static int snackbar_margin = R.dimen.snackbar_margin;
}
