/*
 * Tests license usage checks with Collector, a LicenseUsageCollector that reports a set usage for
 * license L1, counts its collections and holds two keys of 5 and 3 units. The cases cover running
 * without a license file, comparing usage against the summed count, the encoded usage file kept by
 * LicenseKeyUsageInfo, giving back a removed probe's usage, which ids each app mode supports, and
 * the recheck a day change triggers. Usage is stored globally, so the tests that depend on it
 * reload it first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfigDef;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicensingTest {

	/** A caller's collector: its probes use `usage` units of license L1. */
	static class Collector extends LicenseUsageCollector {
		long usage;
		int collected;

		/**
		 * Adding the same key a second time is refused, so L1 totals 5 + 3 = 8 units.
		 */
		Collector(LicenseDefinition definition) {
			super(definition);
			assertTrue(addLicense(new License("L1", "LINUX KEY-A", "hosts", 5)));
			assertTrue(addLicense(new License("L1", "LINUX KEY-B", "hosts", 3)));
			assertFalse(addLicense(new License("L1", "LINUX KEY-A", "hosts", 5)));
		}

		@Override
		public Map<String, Long> collectUsage(Map<String, Long> probeUsage) {
			collected++;
			Map<String, Long> usageById = new HashMap<String, Long>();
			usageById.put("L1", usage);
			return usageById;
		}

		@Override
		public Map<String, Long> collectNewUsage(Map<String, Object> configuration, Map<String, Long> probeUsage) {
			return collectUsage(probeUsage);
		}
	}

	private static LicenseDefinition linux(boolean validForProbe) {
		// The last two arguments are always opposite: the mode test shows that true is supported
		// in probe mode and false in server mode.
		return new LicenseDefinition("LINUX-1", "LINUX", "Linux", validForProbe, !validForProbe);
	}

	@Test
	public void withoutALicenseNothingIsLicensed() {
		assertFalse(ProbePaths.getLicenseFile().exists());
		assertFalse(AppUtil.isProbeLicensed("LINUX"));
		assertTrue(ProbeConfigDef.getAllSupportedProbes().isEmpty());
		assertFalse(LicenseKeyManager.isKeyBasedLicense());

		Collector collector = new Collector(linux(true));
		collector.usage = 100;
		// With no license file, canAddProbe allows the probe without collecting usage, even at 100
		// units.
		assertTrue(collector.canAddProbe(new HashMap<String, Object>()));
		assertEquals(0, collector.collected);
	}

	@Test
	public void usageIsCheckedAgainstSummedLicenses() throws Exception {
		LicenseKeyUsageInfo.loadUsage();
		Collector collector = new Collector(linux(true));
		collector.usage = 8;
		assertTrue(collector.validateCurrentUsage());
		assertEquals("", collector.getErrorMessage());

		collector.usage = 9;
		// A usage of 9 exceeds the summed 8 units, and the error message names both the limit and
		// the usage.
		assertFalse(collector.validateCurrentUsage());
		assertTrue(collector.getErrorMessage(), collector.getErrorMessage().contains("License usage exceeded for Linux probe. Licensed limit: 8, license used: 9."));

		File usageFile = new File(LicenseKeyUsageInfo.usageFilePath + ".enc");
		// The stored file is read as raw bytes: L1 must not appear as plain text, and no unencoded
		// file may be left.
		assertFalse(new String(Files.readAllBytes(usageFile.toPath()), StandardCharsets.ISO_8859_1).contains("L1"));
		assertFalse(new File(LicenseKeyUsageInfo.usageFilePath).exists());
		LicenseKeyUsageInfo.loadUsage();
		// After reloading, the stored value for L1 is 9, the usage from the last check.
		assertEquals(9, LicenseKeyUsageInfo.getLicenseLimit("L1"));

		LicenseKeyDisplayInfo info = collector.getLicenseUsages().get("LINUX KEY-B");
		assertEquals(Long.valueOf(8), info.getUsage());
		assertEquals(9, info.getUsageLimit());
		// For key B, getUsage gives 8, getUsageLimit gives the stored 9 and getLicensedCount gives
		// the key's own 3.
		assertEquals(3, info.getLicensedCount());

		// the summed count of 8 is below the stored limit of 9
		collector.checkUsageExceeded();
		assertEquals("Linux", collector.getErrorMessage());
	}

	@Test
	public void removingAProbeGivesItsUsageBack() {
		LicenseKeyUsageInfo.loadUsage();
		Map<String, Long> usage = new HashMap<String, Long>();
		usage.put("L7", 8L);
		usage.put("LINUX-7!L7", 3L);
		LicenseKeyUsageInfo.saveUsage(usage);
		// Worked case: L7 holds 8, and probe LINUX-7 used 3 of it under LINUX-7!L7; removing the
		// probe subtracts 3, leaving 5, and clears its entry to 0.
		LicenseKeyUsageInfo.removeProbeUsage("LINUX-7");
		LicenseKeyUsageInfo.loadUsage();
		assertEquals(5, LicenseKeyUsageInfo.getLicenseLimit("L7"));
		assertEquals(0, LicenseKeyUsageInfo.getLicenseLimit("LINUX-7!L7"));
	}

	@Test
	public void idsAreSupportedPerAppMode() throws Exception {
		Collector probeOnly = new Collector(linux(true));
		assertTrue(probeOnly.isIdSupported("LINUX-1"));
		assertFalse(probeOnly.isIdSupported("NETAPP-1"));
		assertFalse(probeOnly.isIdSupported(""));
		// Server mode flips which definitions are supported; finally puts probe mode back for
		// later tests.
		AppProperties.set(AppProperties.APP_MODE, "server");
		try {
			assertFalse(probeOnly.isIdSupported("LINUX-1"));
			assertTrue(new Collector(linux(false)).isIdSupported("LINUX-1"));
		} finally {
			AppProperties.set(AppProperties.APP_MODE, "probe");
		}
	}

	@Test
	public void dayChangeRechecksUsageInProbeMode() {
		LicenseKeyUsageInfo.loadUsage();
		Collector collector = new Collector(linux(true));
		Collector notForProbes = new Collector(linux(false));
		// A DAY_CHANGED event makes only the collector whose definition is valid for probes
		// collect again, once.
		EventManager.fire(new Event(EventManager.DAY_CHANGED));
		assertEquals(1, collector.collected);
		assertEquals(0, notForProbes.collected);
	}
}
