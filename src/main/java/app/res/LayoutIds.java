/*
 * Holds sixteen literal layout ids, ascending from 0x7F030003 to 0x7F030015, and seven named
 * fields copied from the R entries of the same name when the class initializes.
 */
package app.res;

public final class LayoutIds
{
	/**
	 * The literal run has gaps: 0x7F030005, 0x7F03000D and 0x7F03000E have no field here.
	 */
	public static int layout_7F030003 = 0x7F030003;
	public static int layout_7F030004 = 0x7F030004;
	public static int layout_7F030006 = 0x7F030006;
	public static int layout_7F030007 = 0x7F030007;
	public static int layout_7F030008 = 0x7F030008;
	public static int layout_7F030009 = 0x7F030009;
	public static int layout_7F03000A = 0x7F03000A;
	public static int layout_7F03000B = 0x7F03000B;
	public static int layout_7F03000C = 0x7F03000C;
	public static int layout_7F03000F = 0x7F03000F;
	public static int layout_7F030010 = 0x7F030010;
	public static int layout_7F030011 = 0x7F030011;
	public static int layout_7F030012 = 0x7F030012;
	public static int layout_7F030013 = 0x7F030013;
	public static int layout_7F030014 = 0x7F030014;
	public static int layout_7F030015 = 0x7F030015;
	/**
	 * The named fields are sorted by name; none is final, so none is a compile-time constant.
	 */
	public static int fragment_list = R.layout.fragment_list;
	public static int genericDialog = R.layout.genericDialog;
	public static int layout12 = R.array.layout12;
	public static int layout14 = R.array.layout14;
	public static int layout15 = R.array.layout15;
	public static int layout16 = R.array.layout16;
	public static int listitem_stop_placeholder = R.layout.listitem_stop_placeholder;
}
