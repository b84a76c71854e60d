/*
 * Holds three animation resource ids as int literals, each field named after its own hex value.
 */
package app.res;

public final class AnimIds
{
	public static int anim_7F0B0006 = 0x7F0B0006;
	public static int anim_7F0B0009 = 0x7F0B0009;
	public static int anim_7F0B000A = 0x7F0B000A;
}
