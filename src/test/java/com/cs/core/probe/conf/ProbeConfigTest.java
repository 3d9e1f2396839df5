/*
 * Tests probe configuration handling. ProbeConfigDef loads the shipped type definitions and
 * answers lookups by type, key and property. ProbeConfig parses a Probe XML element, derives its
 * file name and display name from type, host and user, and stores itself as a properties file in
 * the probe config folder with the password encrypted; it can then be listed, updated and deleted.
 * Stored files are shared state, so the lifecycle test deletes what it stores, and the refusal
 * cases cover names that leave the folder, empty data and files whose content does not match their
 * name.
 */
package com.cs.core.probe.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import unnamed.AppUtil;
import unnamed.CryptoUtils;
import unnamed.ProbePaths;

public class ProbeConfigTest {

	/**
	 * Parses the string with a default DocumentBuilderFactory and returns the root element, which
	 * is what parseFromXML takes.
	 */
	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Values are spliced into the XML as given, so a caller must escape markup itself, as the
	 * markup test does.
	 */
	private static ProbeConfig parse(String host, String user, String password) throws Exception {
		return ProbeConfig.parseFromXML(element("<Probe type=\"LINUX\"><Property name=\"Host\">" + host + "</Property><Property name=\"User\">"
				+ user + "</Property><Property name=\"Password\">" + password + "</Property></Probe>"));
	}

	@Test
	public void definitionsComeFromTheShippedFiles() throws Exception {
		ProbeConfigDef def = ProbeConfigDef.getByType("LINUX");
		assertEquals("A Linux server monitored over SSH", def.getDescription());
		assertEquals(4, def.getProperties().size());
		assertEquals("Host", def.getProperty("Host").getLocalizedDisplayName(null));
		assertTrue(def.getProperty("Password").isEditable());
		assertEquals(1024, def.getProperty("Port").getMaxLen());
		assertTrue(ProbeConfigDef.getListAsXML().startsWith("<ProbeConfigDefs><Probe type=\"LINUX\"><Description>"));
		assertEquals("LINUX", ProbeConfigDef.getTypeByKey("linux server"));
		assertEquals("Unknown Key", ProbeConfigDef.getTypeByKey("Unknown Key"));
		// a default asked for before anything else loads the definitions
		for (String name : new String[] { "configsByType", "configList" }) {
			Field loaded = ProbeConfigDef.class.getDeclaredField(name);
			loaded.setAccessible(true);
			loaded.set(null, null);
		}
		// The LINUX default for Port is 22 even when this call has to load the definitions; an
		// unknown property gives the caller's default.
		assertEquals("22", ProbeConfigDef.getPropertyValueByType("LINUX", "Port", ""));
		assertEquals("d", ProbeConfigDef.getPropertyValueByType("LINUX", "Missing", "d"));
		// A type with no shipped definition gives null.
		assertNull(ProbeConfigDef.getByType("NETAPP"));
	}

	@Test
	public void configurationLifecycle() throws Exception {
		ProbeConfig config = parse("web_01:8", "mon", "pw");
		// Worked case: host web_01:8 and user mon give LINUX_web-01-8_mon.properties, with '_' and
		// ':' in the host turned into '-', while the name keeps the host as given.
		assertEquals("LINUX_web-01-8_mon.properties", config.getFileName());
		assertEquals("web_01:8-mon", config.getName());
		StringBuilder error = new StringBuilder();
		assertTrue(config.store(error));

		Properties stored = AppUtil.loadProperties(new File(config.getFilePath()));
		// The stored password differs from the input but decrypts back to it.
		assertNotEquals("pw", stored.getProperty("Password"));
		assertEquals("pw", CryptoUtils.decrypt(stored.getProperty("Password")));

		assertNotNull(ProbeConfig.getByFileName(config.getFileName()));
		assertTrue(ProbeConfig.getAll().stream().anyMatch(c -> c.getFileName().equals(config.getFileName())));
		assertTrue(ProbeConfig.getAllAsXMLString().contains("<ProbeConfig type=\"LINUX\" file=\"LINUX_web-01-8_mon.properties\">"));
		assertEquals(1, ProbeConfigDef.getByType("LINUX").getAllConfigs().size());

		// The same type, host and user give the same file name, so a second store is refused even
		// with another password.
		assertFalse(parse("web_01:8", "mon", "other").store(error));
		assertEquals("Probe config already exists", error.toString());

		Properties changes = new Properties();
		changes.setProperty("Host", "elsewhere");
		changes.setProperty("Port", "2222");
		// The update carries both Host and Port, yet afterwards only Port has changed, so Host is
		// not taken from an update.
		assertTrue(config.update(new ProbeConfig("LINUX", changes, config.getFileName()), null));
		ProbeConfig updated = ProbeConfig.getByFileName(config.getFileName());
		assertEquals("2222", updated.getProps().getProperty("Port"));
		assertEquals("web_01:8", updated.getProps().getProperty("Host"));

		assertTrue(updated.delete());
		assertNull(ProbeConfig.getByFileName(config.getFileName()));
		// A second delete of the same file reports false.
		assertFalse(updated.delete());
	}

	@Test
	public void listedXmlKeepsMarkupInValuesAsText() throws Exception {
		// Once the entities are decoded, the host holds a quote, a CDATA end marker and an
		// ampersand; toXML must escape them so they read back unchanged.
		ProbeConfig config = parse("x\"]]&gt;&amp;y", "u", "p");
		Element listed = element(config.toXML());
		assertEquals(config.getFileName(), listed.getAttribute("file"));
		assertEquals("x\"]]>&y", ProbeConfig.parseFromXML(listed).getProps().getProperty("Host"));
	}

	@Test
	public void refusedConfigurations() throws Exception {
		Properties props = new Properties();
		props.setProperty("Host", "h");
		StringBuilder error = new StringBuilder();
		// A file name with a parent-folder step is refused before anything is written.
		assertFalse(new ProbeConfig("LINUX", props, "../LINUX_h_u.properties").store(error));
		assertEquals("Invalid filename", error.toString());
		assertNull(ProbeConfig.getByFileName("../app.properties"));

		error.setLength(0);
		assertFalse(new ProbeConfig("LINUX", new Properties(), "LINUX_a_b.properties").store(error));
		assertEquals("Empty data", error.toString());

		// No file was ever stored for host h and user u, so the lookup gives null.
		assertNull(parse("h", "u", "p").getByFileName("LINUX_h_u.properties"));
		File wrongContent = ProbePaths.getFile(ProbePaths.getProbeConfigFolder().getAbsolutePath(), "LINUX_x_y.properties");
		AppUtil.writeFileText(wrongContent.getPath(), "Host=z\nUser=y\n");
		// The file is named for host x and user y but holds host z, so it is not accepted as that
		// configuration.
		assertNull(ProbeConfig.getByFileName("LINUX_x_y.properties"));
		wrongContent.delete();
	}
}
