/*
 * Holds 98 literal resource ids sharing the high bytes 0x7F0D, each named after its own hex value,
 * followed by named fields copied from the R.string and R.layout entries of the same name as the
 * class initializes. None is final and none reads another field of this class, so their order has
 * no effect at runtime.
 */
package app.res;

public final class StringIds
{
	/**
	 * The literals start as two interleaved ascending sequences, 0x7F0D0066 then 0x7F0D00A8,
	 * 0x7F0D0067 then 0x7F0D00A9, so adjacent fields usually differ by far more than one entry;
	 * search by value, not position.
	 */
	public static int string_7F0D0066 = 0x7F0D0066;
	public static int string_7F0D00A8 = 0x7F0D00A8;
	public static int string_7F0D0067 = 0x7F0D0067;
	public static int string_7F0D00A9 = 0x7F0D00A9;
	public static int string_7F0D0068 = 0x7F0D0068;
	public static int string_7F0D00AA = 0x7F0D00AA;
	public static int string_7F0D0069 = 0x7F0D0069;
	public static int string_7F0D00AC = 0x7F0D00AC;
	public static int string_7F0D006A = 0x7F0D006A;
	public static int string_7F0D00AD = 0x7F0D00AD;
	public static int string_7F0D006B = 0x7F0D006B;
	/**
	 * The second sequence jumps here from 0x7F0D00AD to 0x7F0D00F5, a gap of 0x48 = 72 entries,
	 * while the first keeps stepping by one.
	 */
	public static int string_7F0D00F5 = 0x7F0D00F5;
	public static int string_7F0D006C = 0x7F0D006C;
	public static int string_7F0D0146 = 0x7F0D0146;
	public static int string_7F0D006D = 0x7F0D006D;
	public static int string_7F0D015C = 0x7F0D015C;
	public static int string_7F0D006E = 0x7F0D006E;
	public static int string_7F0D0163 = 0x7F0D0163;
	public static int string_7F0D006F = 0x7F0D006F;
	public static int string_7F0D0166 = 0x7F0D0166;
	public static int string_7F0D0070 = 0x7F0D0070;
	public static int string_7F0D0167 = 0x7F0D0167;
	public static int string_7F0D0071 = 0x7F0D0071;
	public static int string_7F0D0168 = 0x7F0D0168;
	public static int string_7F0D0072 = 0x7F0D0072;
	public static int string_7F0D0169 = 0x7F0D0169;
	public static int string_7F0D007C = 0x7F0D007C;
	public static int string_7F0D016A = 0x7F0D016A;
	public static int string_7F0D007D = 0x7F0D007D;
	public static int string_7F0D016B = 0x7F0D016B;
	public static int string_7F0D007E = 0x7F0D007E;
	public static int string_7F0D016C = 0x7F0D016C;
	public static int string_7F0D007F = 0x7F0D007F;
	public static int string_7F0D016D = 0x7F0D016D;
	public static int string_7F0D0080 = 0x7F0D0080;
	public static int string_7F0D016E = 0x7F0D016E;
	public static int string_7F0D0081 = 0x7F0D0081;
	public static int string_7F0D016F = 0x7F0D016F;
	public static int string_7F0D0082 = 0x7F0D0082;
	public static int string_7F0D0170 = 0x7F0D0170;
	/**
	 * Once the second sequence ends at 0x7F0D0170, the first continues alone from 0x7F0D0083 to
	 * 0x7F0D0088 before a new partner sequence starts at 0x7F0D0020.
	 */
	public static int string_7F0D0083 = 0x7F0D0083;
	public static int string_7F0D0084 = 0x7F0D0084;
	public static int string_7F0D0085 = 0x7F0D0085;
	public static int string_7F0D0086 = 0x7F0D0086;
	public static int string_7F0D0087 = 0x7F0D0087;
	public static int string_7F0D0088 = 0x7F0D0088;
	/**
	 * 0x7F0D0020 is the smallest literal in the class and 0x7F0D0170 the largest, an entry span of
	 * 0x0170 - 0x0020 = 368 - 32 = 336 for 98 fields.
	 */
	public static int string_7F0D0020 = 0x7F0D0020;
	public static int string_7F0D0089 = 0x7F0D0089;
	public static int string_7F0D0021 = 0x7F0D0021;
	public static int string_7F0D008A = 0x7F0D008A;
	public static int string_7F0D0022 = 0x7F0D0022;
	public static int string_7F0D008B = 0x7F0D008B;
	public static int string_7F0D0023 = 0x7F0D0023;
	public static int string_7F0D008C = 0x7F0D008C;
	public static int string_7F0D0024 = 0x7F0D0024;
	public static int string_7F0D008D = 0x7F0D008D;
	public static int string_7F0D0025 = 0x7F0D0025;
	public static int string_7F0D0092 = 0x7F0D0092;
	public static int string_7F0D0026 = 0x7F0D0026;
	public static int string_7F0D0094 = 0x7F0D0094;
	public static int string_7F0D0027 = 0x7F0D0027;
	public static int string_7F0D0095 = 0x7F0D0095;
	public static int string_7F0D0028 = 0x7F0D0028;
	public static int string_7F0D0096 = 0x7F0D0096;
	public static int string_7F0D0029 = 0x7F0D0029;
	public static int string_7F0D0097 = 0x7F0D0097;
	public static int string_7F0D002A = 0x7F0D002A;
	public static int string_7F0D0098 = 0x7F0D0098;
	public static int string_7F0D002C = 0x7F0D002C;
	public static int string_7F0D0099 = 0x7F0D0099;
	public static int string_7F0D002D = 0x7F0D002D;
	public static int string_7F0D009A = 0x7F0D009A;
	public static int string_7F0D0032 = 0x7F0D0032;
	public static int string_7F0D009B = 0x7F0D009B;
	public static int string_7F0D0033 = 0x7F0D0033;
	public static int string_7F0D009C = 0x7F0D009C;
	public static int string_7F0D0034 = 0x7F0D0034;
	public static int string_7F0D009D = 0x7F0D009D;
	public static int string_7F0D0036 = 0x7F0D0036;
	public static int string_7F0D009E = 0x7F0D009E;
	public static int string_7F0D0037 = 0x7F0D0037;
	public static int string_7F0D009F = 0x7F0D009F;
	/**
	 * The partner sequence jumps from 0x7F0D0037 to 0x7F0D0050 while the other steps from
	 * 0x7F0D009F to 0x7F0D00A0; the block ends at 0x7F0D00A7, one below the 0x7F0D00A8 that opened
	 * the second sequence at the top.
	 */
	public static int string_7F0D0050 = 0x7F0D0050;
	public static int string_7F0D00A0 = 0x7F0D00A0;
	public static int string_7F0D0051 = 0x7F0D0051;
	public static int string_7F0D00A1 = 0x7F0D00A1;
	public static int string_7F0D0052 = 0x7F0D0052;
	public static int string_7F0D00A2 = 0x7F0D00A2;
	public static int string_7F0D0053 = 0x7F0D0053;
	public static int string_7F0D00A3 = 0x7F0D00A3;
	public static int string_7F0D0054 = 0x7F0D0054;
	public static int string_7F0D00A4 = 0x7F0D00A4;
	public static int string_7F0D0056 = 0x7F0D0056;
	public static int string_7F0D00A5 = 0x7F0D00A5;
	public static int string_7F0D0057 = 0x7F0D0057;
	public static int string_7F0D00A6 = 0x7F0D00A6;
	public static int string_7F0D0058 = 0x7F0D0058;
	public static int string_7F0D00A7 = 0x7F0D00A7;

	/**
	 * Named ids, each set from R. Despite the class name, most of them are layouts.
	 */
	// Strings
	public static int cancelAlarm = R.string.cancelAlarm;
	/**
	 * favorite_edit_count precedes favorite_edit_error because 'c' sorts before 'e', and
	 * favorite_edit_error precedes favorite_edit_preference_error because 'e' sorts before 'p'.
	 */
	public static int favorite_edit_count = R.string.favorite_edit_count;
	public static int favorite_edit_error = R.string.favorite_edit_error;
	public static int favorite_edit_preference_error = R.string.favorite_edit_preference_error;
	public static int treeCountFormat = R.string.treeCountFormat;
	// Layouts
	public static int C = R.layout.C;
	/**
	 * Each layout field copies the R.layout entry of the same name; like the string fields it is
	 * assigned when the class initializes, and a removed or renamed entry fails compilation here.
	 */
	public static int dialogActionSheet = R.layout.dialogActionSheet;
	public static int favoriteRouteItem = R.layout.favoriteRouteItem;
	public static int fragmentRouteReport = R.layout.fragmentRouteReport;
	public static int groupItemLayout = R.layout.groupItemLayout;
	public static int histogramItem = R.layout.histogramItem;
	public static int inputItemLayout = R.layout.inputItemLayout;
	public static int itemPromotionNormal = R.layout.itemPromotionNormal;
	public static int itemPromotionPodcast = R.layout.itemPromotionPodcast;
	public static int itemSheetAction = R.layout.itemSheetAction;
	public static int item_stop = R.layout.item_stop;
	public static int nearbyPlaceItem = R.layout.nearbyPlaceItem;
	public static int optionItem = R.layout.optionItem;
}
