/*
 * Shared constants for the application: date format providers for several timestamp layouts, the
 * application home directory, fixed snapshot and configuration file names, application mode names
 * and a session attribute key.
 */
package com.cs.core;

import unnamed.DateFormatProvider;

public interface AppConstants
{

	public static final DateFormatProvider uiDateFormatter = new DateFormatProvider("yyyy/MM/dd/HH/mm/ss");
	public static final DateFormatProvider uiInDateFormatter = new DateFormatProvider("MM/dd/yyyy HH:mm:ss");
	public static final DateFormatProvider timeFormatter = new DateFormatProvider("yyyy/MM/dd HH:mm");
	public static final DateFormatProvider formatter = new DateFormatProvider("yyyy/MM/dd HH:mm:ss");

	/**
	 * Read once when the interface is initialised, so a later change to the system property is not
	 * seen; it is null if the property is not set.
	 */
	public static final String APP_HOME = System.getProperty("app.home");

	public static final DateFormatProvider resourceDateFormatter = new DateFormatProvider("yyyyMMdd_HHmmss");
	/**
	 * Same pattern as resourceDateFormatter, kept as a plain string for callers that need the
	 * text.
	 */
	public static final String resourceDateFormat = "yyyyMMdd_HHmmss";
	/**
	 * Captures eight digits, an underscore and six digits, the shape that resourceDateFormat
	 * produces.
	 */
	public static final String resourceTimestampRegex = "(\\d{8}_\\d{6})";

	public static final String FULL_SNAPSHOT_FILE = "snapshot";
	public static final String MINI_SNAPSHOT_FILE = "minisnapshot";
	public static final String UPDATES_FILE = "updates";

	public static final DateFormatProvider dayFormatter = new DateFormatProvider("yyyyMMdd");
	public static final DateFormatProvider hourSecFormatter = new DateFormatProvider("HHmmss");

	public static final String PROBEDATADOWNLOADCONFIG = "probeDataDownloadConfig";
	public static final String EXTAPPDATADOWNLOADCONFIG = "extrAppDataDownloadConfig";
	public static final String USER_REPORT_CONFIG_FILE = "userReportConfig.xml";

	public static final String APP_MODE_PROBE = "probe";
	public static final String	APP_MODE_SERVER	= "server";
	public static final String	APP_MODE_INTEGRATED	= "integrated";

	public static final String SESSION_USER = "user";

	public static final String RPTUD_PREFIX = "RPTUD_";


}
