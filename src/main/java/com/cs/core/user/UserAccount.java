package com.cs.core.user;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import unnamed.AppUtil;
import unnamed.ProbePaths;

/**
 * A user known by the settings file that AppProperties.setUserProperty keeps for it in
 * conf/users/<name>/userSpecific.properties.
 */
public class UserAccount {

	private Properties settings;

	private UserAccount(Properties settings) {
		this.settings = settings;
	}

	/**
	 * Returns null for a user with no settings file.
	 */
	public static UserAccount getByName(String name) {
		File settingsFile = ProbePaths.getFile(AppConstants.APP_HOME, "conf", "users", name, "userSpecific.properties");
		Properties settings = AppUtil.loadProperties(settingsFile);
		return settings == null ? null : new UserAccount(settings);
	}

	/**
	 * The user's language as a Locale, like AppProperties.getDefaultLocale; null when none is set.
	 */
	public Locale getLocale() {
		String language = settings.getProperty(AppProperties.PROBE_USER_LANGUAGE);
		return AppUtil.isEmpty(language) ? null : new Locale(language);
	}
}
