package config;

import app.res.R;

/**
 * Integer resources of the logger: its buffer and file size, and the lowest level it logs.
 */
public final class LogDefaults
{
	public static int maxLogSize = R.integer.log_max_size;
	public static int logLevel = R.integer.log_level;
}
