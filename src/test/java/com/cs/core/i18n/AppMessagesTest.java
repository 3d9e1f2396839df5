/*
 * Checks how AppMessages turns message keys into text. Label keys resolve from a bundle with their
 * %S arguments filled in, error keys come wrapped in red underlined HTML behind their prefix tag,
 * and unknown keys fall back to the key itself. Keys can also be generated from free text. The
 * tests also cover choosing a locale from a browser header, from a stored user property or from
 * the app default, and looking up brand-specific text. Several tests change shared AppProperties
 * values, such as a user's language and the app brand.
 */
package com.cs.core.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cs.core.AppProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

import unnamed.AppLogger;

public class AppMessagesTest {

	/**
	 * Error key with <COL> markers and three %S places that take the probe type, the licensed
	 * limit and the usage.
	 */
	private static final String LICENSE_EXCEEDED = "PADUR_LICENSE_USAGE_EXCEEDED_FOR_<COL>_%S_PROBE._LICENSED_LIMIT_<COL>_%S,_LICENSE_USED_<COL>_%S._REQUEST_FOR_A_NEW_LICENSE";

	@Test
	public void labelTextComesFromTheBundleWithItsArguments() {
		assertEquals("Host", AppMessages.get("CORLL_HOST"));
		assertEquals("Probe configuration: unknown probe type X",
				AppMessages.get("CORLE_PROBECONFIG<COL>PARSEFROMXML<COL>_INVALID_TYPE<COL>_%S", "X"));
		// A German request still gets the English text, so the lookup falls back when a locale has
		// no entry for the key.
		assertEquals("Host", AppMessages.get(Locale.GERMAN, "CORLL_HOST"));
	}

	@Test
	public void errorMessagesComeInRedWithTheirTag() {
		assertEquals("<p style='color:red'><u>PADUR: License usage exceeded for Linux probe. Licensed limit: 8, license used: 9. Request a new license.</u></p>",
				AppMessages.get(LICENSE_EXCEEDED, "Linux", 8, 9));
		// An error key missing from every bundle still gets the red wrapper, with the key itself
		// as text after the CORER tag.
		assertEquals("<p style='color:red'><u>CORER: CORER_NOT_IN_ANY_BUNDLE</u></p>", AppMessages.get("CORER_NOT_IN_ANY_BUNDLE"));
		assertTrue(AppMessages.getBundleKeys(AppMessages.errmsgBundle).contains(LICENSE_EXCEEDED));
	}

	@Test
	public void missingKeyFallsBackToTheKeyOrItsText() throws Exception {
		assertEquals("CORLL_NOT_IN_THE_BUNDLE", AppMessages.get("CORLL_NOT_IN_THE_BUNDLE"));
		// A key without a known prefix comes back unchanged.
		assertEquals("XYZ", AppMessages.get("XYZ"));
		assertTrue(AppMessages.isMessageKey("CORLI_X_Y"));
		// Only a recognised prefix makes a message key: CORLI passes and ABCLI does not.
		assertFalse(AppMessages.isMessageKey("ABCLI_X_Y"));

		AppLogger.log("CORLI_PROBE_STARTED<COL>_%S", "p1");
		// AppLogger resolves the key before writing, so the log line carries the bundle text with
		// p1 filled in; the log path is relative to the working folder.
		String log = new String(Files.readAllBytes(new File("../logs/probe.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("INFO  [unknown] Probe started: p1"));
	}

	@Test
	public void keysAreGeneratedFromText() {
		// Worked case: "a b:c=d" is upper-cased after the CORLL_ prefix, spaces become
		// underscores, ':' becomes <COL> and '=' becomes <EQ>.
		assertEquals("CORLL_A_B<COL>C<EQ>D", AppMessages.generateKey("CORLL_", "a b:c=d"));
		assertTrue(AppMessages.exists("CORLL_HOST"));
		assertFalse(AppMessages.exists("CORLL_NOT_IN_THE_BUNDLE", Locale.ENGLISH));
		// Returns the bundle text when the generated key exists, as for "port", and the input text
		// otherwise.
		assertEquals("SSH Port", AppMessages.generateKeyAndReplace(Locale.ENGLISH, "CORLL_", "port"));
		assertEquals("no such words", AppMessages.generateKeyAndReplace(Locale.ENGLISH, "CORLL_", "no such words"));
	}

	@Test
	public void browserUserAndFlashLocales() throws Exception {
		// The expected result is en-us whether the header offers en-US with a weight, a bare en or
		// only unknown tags.
		assertEquals(new Locale("en-us"), AppMessages.getBrowserLocale("fr-fr;q=0.9,en-US;q=0.8"));
		assertEquals(new Locale("en-us"), AppMessages.getBrowserLocale("de,en;q=0.5"));
		assertEquals(new Locale("en-us"), AppMessages.getBrowserLocale("en"));
		assertNull(AppMessages.getBrowserLocale(null));
		// one caller's language does not reach the next caller
		assertEquals(new Locale("ja-jp"), AppMessages.getBrowserLocale("ja-jp"));
		assertEquals(new Locale("en-us"), AppMessages.getBrowserLocale("xx-yy,zz"));
		assertEquals("en_US", AppMessages.getFlashLocaleEquivalent("en-us"));

		AppProperties.setUserProperty("messages-user", AppProperties.PROBE_USER_LANGUAGE, "fr");
		assertEquals(new Locale("fr"), AppMessages.getUserLocale("messages-user"));
		AppProperties.setUserProperty("messages-user-without-language", "other.key", "x");
		assertNull(AppMessages.getUserLocale("messages-user-without-language"));
		// A user with no stored properties gets the app default locale, while a user with
		// properties but no language setting gets null.
		assertEquals(AppProperties.getDefaultLocale(), AppMessages.getUserLocale("no-such-user"));
	}

	@Test
	public void brandKeysAreLookedUpUnderBrandAndMode() throws Exception {
		AppProperties.set(AppProperties.APP_BRAND, "test");
		// With the brand set to test, BRAND_TITLE resolves to brand-specific text and the argument
		// 2 is filled in.
		assertEquals("Test Probe 2", AppMessages.get("BRAND_TITLE", 2));
	}
}
