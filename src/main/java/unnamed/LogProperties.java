/*
 * Holds logging settings read once, on first use of the class, from log.properties under
 * APP_HOME/conf, or from the classpath when APP_HOME is null. Typed getters return a default for
 * absent keys. A load failure only prints to standard error and leaves the settings empty, so
 * every getter returns its default.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LogProperties {

	public static String logLevelKey = "log.level";
	public static String rotateByDateKey = "rotate.by.date";
	public static String rotateBySizeKey = "rotate.by.size";
	public static String maxLogSizeKey = "max.log.size";

	private static Properties p = new Properties();

	static {
		// Runs once at class initialization, so later changes to the file are not seen.
		loadProperties("log.properties");
	}

	public static String get(String key) {
		return p.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return p.getProperty(key, defaultValue);
	}

	public static int getInt(final String key, final int defaultValue) {
		String strValue = p.getProperty(key);
		if (strValue == null)
			return defaultValue;

		int value = defaultValue;
		try {
			// A non-numeric value falls back to defaultValue; in getBoolean, a present value other
			// than "true" in any case gives false.
			value = Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			// ignore NumberFormatException
		}
		return value;
	}

	public static boolean getBoolean(final String key, final boolean defaultValue) {
		String strValue = p.getProperty(key);
		if (strValue == null)
			return defaultValue;

		return Boolean.valueOf(strValue);
	}


	/**
	 * Loading adds to the entries already held and replaces duplicate keys rather than clearing
	 * the set first.
	 */
	protected static void loadProperties(String filename) {

		String filePath = null;
		if (AppConstants.APP_HOME != null) {
			filePath = AppConstants.APP_HOME + File.separator + "conf" + File.separator + filename;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(filePath));
				p.load(fis);
			} catch (IOException e) {
				System.err.println("Failed to load " + filePath +" file in classpath");
				e.printStackTrace(System.err);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
			
		} else {
			try (InputStream is = AppProperties.class.getClassLoader().getResourceAsStream(filename)) {
				if (is == null) {
					System.err.println("Failed to locate %s from classpath :" + filename);
				} else {
					p.load(is);
				}
			} catch (IOException e) {
				System.err.println("Failed to load " + filename + " file in classpath");
				e.printStackTrace(System.err);
			}
		}
	}
	
	public static void dump()
	{
		System.out.println("LogProperties :");
		for(Object key : p.keySet())
		{
			System.out.println(String.format("** %s=%s", key.toString(), p.get(key).toString()));
		}
	}

	

}
