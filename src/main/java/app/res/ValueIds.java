/*
 * Holds resource ids in two groups: 47 literals sharing the high bytes 0x7F06, each named after
 * its own value, then 40 named fields copied from the R.color entry of the same name when the
 * class initializes. No field reads another field of this class and none is final, so a
 * reassignment anywhere would be seen by every later reader.
 */
package app.res;

public final class ValueIds
{
	/**
	 * The literals form two ascending runs: this one climbs from 0x7F060069 to 0x7F060648, and the
	 * next restarts lower at 0x7F06001F, so position in the list says nothing about size.
	 */
	public static int value_7F060069 = 0x7F060069;
	public static int value_7F060076 = 0x7F060076;
	public static int value_7F060077 = 0x7F060077;
	public static int value_7F06008D = 0x7F06008D;
	public static int value_7F06008E = 0x7F06008E;
	public static int value_7F06008F = 0x7F06008F;
	public static int value_7F0600C6 = 0x7F0600C6;
	public static int value_7F060170 = 0x7F060170;
	public static int value_7F060171 = 0x7F060171;
	public static int value_7F060175 = 0x7F060175;
	public static int value_7F060177 = 0x7F060177;
	/**
	 * Steps inside a run are uneven, as from 0x7F060177 to 0x7F0603F1, a gap of 0x03F1 - 0x0177 =
	 * 1009 - 375 = 634 entries.
	 */
	public static int value_7F0603F1 = 0x7F0603F1;
	public static int value_7F060408 = 0x7F060408;
	public static int value_7F0604C6 = 0x7F0604C6;
	public static int value_7F060621 = 0x7F060621;
	public static int value_7F06063C = 0x7F06063C;
	public static int value_7F06063D = 0x7F06063D;
	public static int value_7F06063E = 0x7F06063E;
	public static int value_7F06063F = 0x7F06063F;
	public static int value_7F060644 = 0x7F060644;
	public static int value_7F060648 = 0x7F060648;
	/**
	 * The second run stays entirely below the first: its last value, 0x7F060066, is still three
	 * entries short of 0x7F060069, where the first run began.
	 */
	public static int value_7F06001F = 0x7F06001F;
	public static int value_7F060021 = 0x7F060021;
	public static int value_7F060024 = 0x7F060024;
	public static int value_7F060025 = 0x7F060025;
	public static int value_7F06002C = 0x7F06002C;
	public static int value_7F06002D = 0x7F06002D;
	public static int value_7F06002E = 0x7F06002E;
	public static int value_7F06002F = 0x7F06002F;
	public static int value_7F060036 = 0x7F060036;
	public static int value_7F060044 = 0x7F060044;
	public static int value_7F060047 = 0x7F060047;
	public static int value_7F060048 = 0x7F060048;
	public static int value_7F06004A = 0x7F06004A;
	public static int value_7F06004B = 0x7F06004B;
	public static int value_7F06004D = 0x7F06004D;
	public static int value_7F06004E = 0x7F06004E;
	public static int value_7F060052 = 0x7F060052;
	public static int value_7F060053 = 0x7F060053;
	public static int value_7F060054 = 0x7F060054;
	public static int value_7F060055 = 0x7F060055;
	public static int value_7F060057 = 0x7F060057;
	public static int value_7F060059 = 0x7F060059;
	public static int value_7F06005E = 0x7F06005E;
	public static int value_7F060061 = 0x7F060061;
	public static int value_7F060063 = 0x7F060063;
	public static int value_7F060066 = 0x7F060066;
	/**
	 * The named fields are sorted ignoring case: stop_name_normal precedes stopTimeText because
	 * '_' (0x5F) is below 't' (0x74), and RES_COMMON_08 sits among the r names rather than ahead
	 * of every lowercase name.
	 */
	public static int actionIconColor = R.color.actionIconColor;
	public static int actionTextColor = R.color.actionTextColor;
	public static int actionTextColorDark = R.color.actionTextColorDark;
	public static int actionTextColorLight = R.color.actionTextColorLight;
	public static int adBannerBackground = R.color.adBannerBackground;
	public static int avatarBorderColor = R.color.avatarBorderColor;
	public static int badgeBackgroundColor = R.color.badgeBackgroundColor;
	public static int closeIconTintDark = R.color.closeIconTintDark;
	public static int closeIconTintLight = R.color.closeIconTintLight;
	public static int colorArrived = R.color.colorArrived;
	public static int colorArriving = R.color.colorArriving;
	public static int colorDefault = R.color.colorDefault;
	public static int dialogBannerBackground = R.color.dialogBannerBackground;
	public static int divider = R.color.divider;
	public static int favorite_count_full = R.color.favorite_count_full;
	public static int favorite_count_normal = R.color.favorite_count_normal;
	public static int infoIconTintDark = R.color.infoIconTintDark;
	public static int infoIconTintLight = R.color.infoIconTintLight;
	public static int keyBackground = R.color.keyBackground;
	public static int labelText = R.color.labelText;
	public static int linkPressedBackground = R.color.linkPressedBackground;
	public static int pagerBackground = R.color.pagerBackground;
	public static int primaryTextColor = R.color.primaryTextColor;
	public static int promotionBannerBackground = R.color.promotionBannerBackground;
	public static int RES_COMMON_08 = R.color.RES_COMMON_08;
	public static int secondaryTextColor = R.color.secondaryTextColor;
	public static int statusInactiveColor = R.color.statusInactiveColor;
	public static int stop_name_normal = R.color.stop_name_normal;
	public static int stopTimeText = R.color.stopTimeText;
	public static int textDescriptionColor = R.color.textDescriptionColor;
	public static int textPrimary = R.color.textPrimary;
	public static int textSecondary = R.color.textSecondary;
	public static int toastIconTint = R.color.toastIconTint;
	/**
	 * value47 precedes value5 because names compare character by character, and '4' sorts before
	 * '5' whatever digits follow.
	 */
	public static int value19 = R.color.value19;
	public static int value21 = R.color.value21;
	public static int value22 = R.color.value22;
	public static int value27 = R.color.value27;
	public static int value28 = R.color.value28;
	public static int value47 = R.color.value47;
	public static int value5 = R.color.value5;
}
