package config;

import app.res.R;

/**
 * Boolean resources of the logger.
 */
public final class LogFlags
{
	public static int logToFile = R.bool.log_to_file;
}
