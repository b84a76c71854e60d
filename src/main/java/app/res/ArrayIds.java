package app.res;

/**
 * Array resources (string and integer arrays), set from R.array.
 */
public final class ArrayIds
{
	public static int GetOffAlarmLabels = R.array.GetOffAlarmLabels;
	public static int GetOffAlarmOffsets = R.array.GetOffAlarmOffsets;
	public static int getOffAlarmOptions = R.array.getOffAlarmOptions;
}
