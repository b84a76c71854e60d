/*
 * Holds a single resource id, 0x7F050006, as a non-final static int.
 */
package app.res;

public final class MiscIds
{
	public static int misc_7F050006 = 0x7F050006;
}
