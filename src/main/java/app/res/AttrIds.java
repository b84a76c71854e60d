/*
 * Holds six resource ids as int literals sharing the high bytes 0x7F01, each name repeating its
 * own value in hex.
 */
package app.res;

public final class AttrIds
{
	public static int attr_7F01000C = 0x7F01000C;
	public static int attr_7F010023 = 0x7F010023;
	public static int attr_7F010034 = 0x7F010034;
	public static int attr_7F010035 = 0x7F010035;
	public static int attr_7F010036 = 0x7F010036;
	public static int attr_7F010037 = 0x7F010037;
}
