/*
 * Tests AppProperties and AppProperties2 against the home in AppConstants.APP_HOME, and checks
 * what they persist by reading the written files back through AppUtil.loadProperties. All tests
 * share that home and the static state of AppProperties, so a key set in one test stays visible to
 * the others, and expectations such as layer.test depend on the conf files present there.
 */
package com.cs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import unnamed.AppProperties2;
import unnamed.AppUtil;
import unnamed.ProbePaths;

public class AppPropertiesTest {

	@Test
	public void laterSourcesOverrideEarlierOnes() {
		// custom.properties holds "custom.properties" for layer.test, yet get returns custom, so a
		// later source wins over that file.
		assertEquals("custom", AppProperties.get("layer.test"));
		assertEquals("sys", AppProperties.get("layer.sys.test"));
		assertEquals("LINUX,NETAPP", AppProperties.get(AppProperties.PROBE_SUPPORTED_TYPES));
		assertEquals("probe", AppProperties.getAppMode());
	}

	@Test
	public void typedGettersFallBackOnBadValues() throws Exception {
		AppProperties.set("typed.int", "12a");
		AppProperties.set("typed.double", "1e3");
		AppProperties.set("typed.bool", "");
		// "12a" is not a whole number, so the default 7 comes back; "1e3" parses as a double,
		// giving 1000.0.
		assertEquals(7, AppProperties.getInt("typed.int", 7));
		assertEquals(1000.0, AppProperties.getDouble("typed.double", 0), 0);
		// An empty value counts as set and reads as false; only a missing key gives the default.
		assertFalse(AppProperties.getBoolean("typed.bool", true));
		assertTrue(AppProperties.getBoolean("typed.absent", true));
	}

	@Test
	public void setPersistsToCustomProperties() throws Exception {
		AppProperties.set("persisted.key", "value 1");
		Properties custom = AppUtil.loadProperties(ProbePaths.getFile(AppConstants.APP_HOME, "conf", "custom.properties"));
		assertEquals("value 1", custom.getProperty("persisted.key"));
		assertEquals("custom.properties", custom.getProperty("layer.test"));

		// setInAppProperties writes to conf/app.properties rather than to custom.properties, and
		// get sees the new value at once.
		AppProperties.setInAppProperties("app.only.key", "v");
		Properties app = AppUtil.loadProperties(ProbePaths.getFile(AppConstants.APP_HOME, "conf", "app.properties"));
		assertEquals("v", app.getProperty("app.only.key"));
		assertEquals("v", AppProperties.get("app.only.key"));
	}

	@Test
	public void storeAndSecurePropertiesKeepsTheGistValid() throws Exception {
		File gist = ProbePaths.getAppVerificationGistFile();
		File list = ProbePaths.getFile(AppConstants.APP_HOME, "temp", "secure.list");
		Files.write(list.toPath(), "conf/log.properties".getBytes());
		// The gist is built from a list naming only conf/log.properties, yet verifyGist later
		// reacts to the secured file, so storing must add that file to the gist.
		AppVerifier.generateGist(list, gist);

		Properties preferences = new Properties();
		preferences.setProperty("secured.key", "s");
		assertTrue(AppProperties.storeAndSecureProperties(preferences, "secured.properties"));
		assertEquals("s", AppProperties.get("secured.key"));
		File stored = ProbePaths.getFile(AppConstants.APP_HOME, "conf", "custom", "secured.properties");
		assertEquals("s", AppUtil.loadProperties(stored).getProperty("secured.key"));
		assertTrue(AppVerifier.verifyGist(gist));

		// Editing the stored file from outside makes verification fail; storing a null properties
		// object returns false.
		Files.write(stored.toPath(), "secured.key=changed".getBytes());
		assertFalse(AppVerifier.verifyGist(gist));
		assertFalse(AppProperties.storeAndSecureProperties(null, "x.properties"));
	}

	@Test
	public void localesDownloadFilesAndSubCategories() throws Exception {
		assertEquals("en-us", AppProperties.loadLocaleCountrymap().get("en"));
		assertEquals("en_US", AppProperties.loadFlashLocaleEquivalent().get("en-us"));
		assertTrue(AppProperties.getSupportedLocales().containsKey("en-us"));
		assertEquals("en-us", AppProperties.getDefaultLocale().getLanguage());

		File folder = ProbePaths.getFile(AppConstants.APP_HOME, "temp", "downloads");
		folder.mkdirs();
		new File(folder, "a.pdf").createNewFile();
		new File(folder, "b.txt").createNewFile();
		AppProperties.set(AppProperties.REPORT_VALID_FILES_FOR_DOWNLOAD, "pdf, xls");
		// Only files whose extension appears in the list are returned, so a.pdf is included and
		// b.txt is not; a missing folder gives an empty array rather than null.
		assertArrayEquals(new File[] { new File(folder, "a.pdf") }, AppProperties.getListOfValidFilesForDownloading(folder));
		assertEquals(0, AppProperties.getListOfValidFilesForDownloading(new File(folder, "none")).length);
		assertFalse(AppProperties.isSubCategoryPermitted("disk"));
	}

	@Test
	public void properties2ChangesReachTheFile() throws Exception {
		File file = ProbePaths.getFile(AppConstants.APP_HOME, "temp", "props2.properties");
		AppProperties2 props = AppProperties2.getInstance(file.getPath());
		props.set("a", "1");
		Map<String, String> values = new HashMap<String, String>();
		values.put("b", " 2 ");
		values.put("c", "3");
		assertTrue(props.updateProperties(values));
		// updateProperties returns true when it stores values and false for an empty map; b's
		// value " 2 " is trimmed to 2.
		assertFalse(props.updateProperties(new HashMap<String, String>()));
		props.remove("c");

		Properties stored = AppUtil.loadProperties(file);
		assertEquals("1", stored.getProperty("a"));
		assertEquals("2", stored.getProperty("b"));
		assertEquals(null, stored.getProperty("c"));
		assertEquals("2", props.get("b"));

		Files.write(file.toPath(), "a=outside".getBytes());
		assertEquals("1", props.get("a"));
		// getFresh reads the file as it is now, so a gives "outside".
		assertEquals("outside", props.getFresh("a"));
		assertEquals(null, props.get("b"));
	}
}
