/*
 * Log levels ranked from FATAL to VERBOSE in ascending order; Logger admits a message when its
 * level is at or below the tag's registered level.
 */
package com.melletra.vpn.android.gui.logger;

public class LoggerField {
	public static final int LOG_LEVEL_FATAL = 1000;
	public static final int LOG_LEVEL_ERROR = 1001;
	public static final int LOG_LEVEL_WARN = 1002;
	public static final int LOG_LEVEL_INFO = 1003;
	public static final int LOG_LEVEL_DEBUG = 1004;
	public static final int LOG_LEVEL_VERBOSE = 1005;
	public static final String LOG_DEFAULT = " ";

	private LoggerField() {}
}
