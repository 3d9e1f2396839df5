/*
 * Keeps one in-memory property set per file path, loaded on creation and shared through a
 * synchronized cache keyed by the path string. Reads are served from memory. set, remove and
 * updateProperties each reload the file, apply the change, write the whole file back and mirror
 * the change in memory, so entries added to the file since load are kept. getFresh replaces the
 * in-memory set with a new read of the file.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppProperties2 {
	private String path;
	private Properties p;
	/**
	 * Keyed by the exact path string, so two spellings of one file get separate instances;
	 * clearCache empties the map, but instances already handed out keep working.
	 */
	private static Map<String, AppProperties2> map = new HashMap<>();

	public static synchronized AppProperties2 getInstance(String filename) {

		AppProperties2 instance = null;

		if (map.containsKey(filename)) {
			instance = map.get(filename);
		} else {
			instance = new AppProperties2(filename);
			map.put(filename, instance);
		}

		return instance;
	}

	public static synchronized void clearCache() {

		map.clear();

	}

	public AppProperties2(String filename) {
		this.path = filename;
		p = new Properties();
		loadProperties();
	}

	private void loadProperties() {

		File file = new File(path);
		// A file missing on disk leaves the set empty, so the classpath branch below runs only
		// when the path also exists relative to the working directory.
		if (!file.exists()) {
			return;
		}

		// With APP_HOME set, the path is read from disk; otherwise the same path is looked up as a
		// classpath resource.
		if (AppConstants.APP_HOME != null) {
			String filePath = path;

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

		InputStream is = null;
		try {
			is = AppProperties.class.getClassLoader().getResourceAsStream(path);
			if (is == null) {
				System.err.println("Failed to locate %s from classpath" + path);
			} else {
				p.load(is);
			}
		} catch (IOException e) {
			System.err.println("Failed to load " + path + " file in classpath");
			e.printStackTrace(System.err);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		}
	}

	/**
	 * Updates the given properties and writes them immediately to the file
	 * 
	 * @param newValues
	 * @return false if there was nothing to update
	 * @throws Exception
	 */
	public synchronized boolean updateProperties(Map<String, String> newValues) throws Exception {

		if (newValues == null || newValues.isEmpty()) {
			return false;
		}

		Properties props = new Properties();
		try {
			if (!new File(path).exists()) {
				// Creating an empty file first lets the first write to a new path succeed instead
				// of failing on the read.
				new File(path).createNewFile();
			}
			try (InputStream in = new FileInputStream(path)) {
				props.load(in);
			}

			for (String key : newValues.keySet()) {
				String newVal = newValues.get(key);
				// Null values are skipped and others are trimmed, e.g. " 8080 " is stored as
				// "8080" both in the file and in memory.
				if (newVal != null) {
					props.setProperty(key, newVal.trim());
					p.setProperty(key, newVal.trim());
				}

			}

			try (OutputStream out = new FileOutputStream(path)) {
				props.store(out, "");
			}

		} catch (Exception e) {
			AppLogger.trace(e, LogCategory.report, "AppProperties:update: Error in updating custom properties");
			// Any failure, including I/O, is traced and rethrown wrapped in a plain Exception.
			throw new Exception(e);
		}
		return true;
	}

	/**
	 * Sets a property and writes it immediately to the file
	 * 
	 * @param key
	 * @param newVal
	 * @throws Exception
	 */
	public synchronized void set(String key, String newVal) throws Exception {

		Properties props = new Properties();
		try {
			if (!new File(path).exists()) {
				new File(path).createNewFile();
			}
			try (InputStream in = new FileInputStream(path)) {
				props.load(in);
			}

			// Unlike updateProperties, the value is not trimmed, and a null value throws, which
			// surfaces as the wrapped exception.
			props.setProperty(key, newVal);

			try (OutputStream out = new FileOutputStream(path)) {
				props.store(out, "");
			}

			// Memory is updated only after the file is stored, so a failed write leaves the
			// in-memory value unchanged.
			p.setProperty(key, newVal);

		} catch (Exception e) {
			AppLogger.trace(e, LogCategory.report, "AppProperties:update: Error in updating custom properties");
			throw new Exception(e);
		}
	}

	/**
	 * Removes a property and writes the change immediately to the file
	 * 
	 * @param key
	 * @throws Exception
	 */
	public synchronized void remove(String key) throws Exception {

		Properties props = new Properties();
		try {

			if (!new File(path).exists()) {
				new File(path).createNewFile();
			}

			try (InputStream in = new FileInputStream(path)) {
				props.load(in);
			}

			props.remove(key);

			try (OutputStream out = new FileOutputStream(path)) {
				props.store(out, "");
			}

			// Same order as set: the key leaves memory only once the rewritten file has been
			// stored.
			p.remove(key);

		} catch (Exception e) {
			AppLogger.trace(e, LogCategory.report, "AppProperties:update: Error in updating custom properties");
			throw new Exception(e);
		}
	}

	public String get(String key) {
		// Reads only the in-memory copy; changes made to the file by others show up only after
		// getFresh.
		return p.getProperty(key);
	}

	public synchronized String getFresh(String key) {
		
		// Replaces the whole in-memory set with the file's current content, read into a new set
		// first so that readers never see it half loaded. A read failure leaves it empty.
		Properties fresh = new Properties();
	
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			fresh.load(in);
		} catch (Exception e) {
			AppLogger.trace(e, LogCategory.report, "AppProperties:getSync: Error in getting custom properties");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					AppLogger.trace(e, LogCategory.report, "AppProperties:getSync: Error in getting custom properties");
				}
			}
		}
		p = fresh;
		
		return p.getProperty(key);

	}

	public String get(String key, String defaultValue) {
		return p.getProperty(key, defaultValue);
	}

	public Set<Object> keySet() {

		return p.keySet();

	}

	public boolean hasKey(String key) {
		return p.containsKey(key);
	}

	public int getInt(final String key, final int defaultValue) {
		String strValue = p.getProperty(key);
		if (strValue == null)
			return defaultValue;

		int value = defaultValue;
		try {
			// A value that is not a decimal int, e.g. "12a", falls back to defaultValue.
			value = Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			// ignore NumberFormatException
		}
		return value;
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		String strValue = p.getProperty(key);
		if (strValue == null)
			return defaultValue;

		// Any present value other than "true", in any letter case, yields false rather than the
		// default, e.g. "yes" gives false.
		return Boolean.valueOf(strValue);
	}

	public void dump() {
		System.out.println("AppProperties :");
		for (Object key : p.keySet()) {
			System.out.println(String.format("** %s=%s", key.toString(), p.get(key).toString()));
		}
	}

}
