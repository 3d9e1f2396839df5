/*
 * Loads probe type definitions from an XML file into a shared cache and serves them by type, by
 * localized key, or as a list and XML fragment. The first static lookup runs loadAll under the
 * class lock; it parses each Probe element into an instance along with that type's default
 * properties file. Each instance holds the class paths, comma-split token lists and
 * ProbeConfigPropertyDef entries read from its element. getAllSupportedProbes narrows the cached
 * types to those listed in application properties that also have a license key. Instance methods
 * then answer property defaults, build a properties file name from token values, and select the
 * ProbeConfig entries of the same type.
 */
package com.cs.core.probe.conf;

import com.cs.core.AppProperties;
import com.cs.core.i18n.AppMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.AppLogger;
import unnamed.AppUtil;
import unnamed.LogCategory;
import unnamed.ProbeLicense;
import unnamed.ProbePaths;
import unnamed.XmlUtils;

public class ProbeConfigDef {
	/**
	 * Cache keyed by type, built once by loadAll and read by getByType, getConfigDefs and
	 * getPropertyValueByType.
	 */
	private static Map<String, ProbeConfigDef> configsByType;
	/**
	 * Same definitions in file order; getAll returns this list itself, not a copy.
	 */
	private static List<ProbeConfigDef> configList;
	/**
	 * Message key, resolved through AppMessages by getKey rather than returned raw.
	 */
	private String key;
	private String type;
	private String description;
	private String testClassPath;
	private String cleanUpClassPath;
	private String confImplementationClassPath;
	private String perfImplementationClassPath;
	private List<ProbeConfigPropertyDef> properties;
	private String[] fileNameTokens;
	private String[] additionalUniqueTokens;
	private String[] propertyNames;
	private String wizardFile;
	private String[] nameAttributes;
	private boolean isEditable;
	/**
	 * Captured once per instance, so getKey always resolves in the default locale at construction
	 * time.
	 */
	private Locale locale = AppProperties.getDefaultLocale();
	private String licenseUsageCollectorClass;
	private Properties defaultProperties;

	public ProbeConfigDef(String type, Element element, Properties defaultProps) {
		this.defaultProperties = defaultProps;
		properties = new ArrayList<ProbeConfigPropertyDef>();

		key = XmlUtils.getAttribute(element, "key", null);
		this.type = type;
		description = XmlUtils.getChildText(element, "Description", "");

		wizardFile = XmlUtils.getAttribute(element, "wizardFile", "");

		// Only a case-insensitive "true" sets the flag; a missing or any other value yields false.
		isEditable = "true".equalsIgnoreCase(XmlUtils.getAttribute(element, "isEditable", "false"));

		// Get the test class name
		NodeList nodes = element.getElementsByTagName("TestClass");
		if (nodes != null && nodes.getLength() > 0) {
			testClassPath = XmlUtils.getAttribute((Element) nodes.item(0), "path", null);
		}

		String toValidate = "";
		nodes = element.getElementsByTagName("ImplementationClasses");
		if (nodes != null && nodes.getLength() > 0) {
			toValidate = XmlUtils.getAttribute((Element) nodes.item(0), "processors", "");
		}

		nodes = element.getElementsByTagName("ImplementationClass");
		if (nodes != null && nodes.getLength() > 0) {
			int index = 0;
			// The processors attribute decides which ImplementationClass entries are read. Empty
			// means the first is the conf class and the second the perf class. "Conf" reads only
			// item 0 into the conf path, and "Perf" reads item 0 into the perf path because index
			// stays 0. Any other value leaves both null.
			if (AppUtil.isEmpty(toValidate) || toValidate.equalsIgnoreCase("Conf")) {
				confImplementationClassPath = XmlUtils.getAttribute((Element) nodes.item(index++), "path", null);
			}

			if (AppUtil.isEmpty(toValidate) || toValidate.equalsIgnoreCase("Perf")) {
				perfImplementationClassPath = XmlUtils.getAttribute((Element) nodes.item(index), "path", null);
			}
		}

		// Get the clean-up class name
		nodes = element.getElementsByTagName("CleanUpClass");
		if (nodes != null && nodes.getLength() > 0) {
			cleanUpClassPath = XmlUtils.getAttribute((Element) nodes.item(0), "path", null);
		}

		// Get the property names used to build the properties file name
		String tokens = XmlUtils.getAttribute(element, "fileNameTokens", "");
		// String.split on an absent attribute gives one empty token, not an empty array, and
		// tokens are not trimmed. For example, "host, port" yields "host" and " port".
		fileNameTokens = tokens.split(",");

		tokens = XmlUtils.getAttribute(element, "additionalUniqueTokens", "");
		additionalUniqueTokens = tokens.split(",");

		String names = XmlUtils.getAttribute(element, "propertyNames", "");
		propertyNames = names.split(",");

		String nameAttrs = XmlUtils.getAttribute(element, "nameAttributes", "");
		nameAttributes = nameAttrs.split(",");

		// Get property definitions
		// Note that Tag name should be "Property" and not "properties".
		nodes = element.getElementsByTagName("Property");

		if (nodes == null) {
			return;
		}

		// Property descendants at any depth become definitions, in document order.
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			ProbeConfigPropertyDef propDef = new ProbeConfigPropertyDef(el);
			properties.add(propDef);
		}

		// get license usage class
		nodes = element.getElementsByTagName("LicenseUsageCollectorClass");
		if (nodes != null && nodes.getLength() > 0) {
			licenseUsageCollectorClass = XmlUtils.getAttribute((Element) nodes.item(0), "path", null);
		}
	}

	public static List<ProbeConfigDef> getAll() {
		// The class lock makes concurrent first callers wait until loadAll has filled both
		// collections.
		synchronized (ProbeConfigDef.class) {
			if (configList == null) {
				loadAll();
			}
		}

		return configList;
	}

	/**
	 * Read all probes types from properties file and checks for all active
	 * probes from license having same type, adds it to list.
	 * 
	 * @return List of all active probes
	 */
	public static List<ProbeConfigDef> getAllSupportedProbes() {
		List<ProbeConfigDef> probeList = new ArrayList<>();
		synchronized (ProbeConfigDef.class) {
			// Supported types come as a comma-separated application property. Each one is kept
			// only if some license key's first space-separated word equals it, ignoring case.
			String[] probeTypes = AppProperties.get("probe.supported.types", "").split(",");
			if (probeTypes == null || probeTypes.length <= 0) {
				return null;
			}

			ProbeLicense probeLicense = null;
			// If the license cannot be created or loaded, the error is traced and an empty list is
			// returned, not null.
			try {
				probeLicense = new ProbeLicense();
				probeLicense.load();
			} catch (Exception e) {
				AppLogger.trace(e, LogCategory.report, "");
				return probeList;
			}
			for (int i = 0; i < probeTypes.length; i++) {
				// get license key for respective probe type.
				boolean containsKey = false;
				if (probeLicense != null) {
					for (String key : probeLicense.getKeys()) {
						// With a key such as "ABC 123", the type compared is "ABC".
						String type = key.split(" ")[0];
						if (type.equalsIgnoreCase(probeTypes[i])) {
							containsKey = true;
							break;
						}
					}
					if (!containsKey) {
						continue;
					}
				}

				// This map lookup is case-sensitive, unlike the license match above, so the
				// configured type must match the XML type attribute exactly.
				ProbeConfigDef probeDef = getByType(probeTypes[i]);
				if (probeDef != null) {
					probeList.add(probeDef);
				}
			}
		}
		return probeList;
	}

	// test probe list
	public static void main(String[] args) {
		System.setProperty("app.home",
				"F:\\dev\\workspace\\server\\deploy");
		List<ProbeConfigDef> probeList = getAllSupportedProbes();
		System.out.println(probeList);
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	private static void loadAll() {
		// Both collections are set before any early return, so a missing or bad file leaves empty
		// caches rather than null ones, and later calls do not retry the load.
		configsByType = new HashMap<String, ProbeConfigDef>();
		configList = new ArrayList<ProbeConfigDef>();
		// Load configuration definition from XML file
		File probeConfigFile = ProbePaths.getProbeConfigDefFile();
		if (probeConfigFile == null || !probeConfigFile.exists() || !probeConfigFile.isFile()) {
			AppLogger.log("CORLE_PROBECONFIGDEF.LOADALL()<COL>_CONFIG_FILE_NOT_FOUND");
			return;
		}

		Document doc = XmlUtils.parseDocument(probeConfigFile);
		if (doc == null) {
			AppLogger.log("CORLE_PROBECONFIGDEF.LOADALL()<COL>_INVALID_CONFIG_FILE<COL>_%S",
					probeConfigFile.getAbsolutePath());
			return;
		}

		NodeList nodes = doc.getElementsByTagName("Probe");
		if (nodes == null || nodes.getLength() == 0) {
			AppLogger.log("CORLW_PROBECONFIGDEF.LOADALL()<COL>_NO_PROBE_CONFIG_FOUND<COL>_%S",
					probeConfigFile.getAbsolutePath());
			return;
		}

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Skips node types that are not elements, so the cast below cannot fail.
			if (!(node instanceof Element)) {
				continue;
			}

			Element element = (Element) node;

			String type = XmlUtils.getAttribute(element, "type", null);
			if (AppUtil.isEmpty(type)) {
				AppLogger.log("CORLE_PROBECONFIGDEF.LOADALL<COL>_TYPE_ATTRIBUTE_NOT_FOUND");
				continue;
			}

			// Each type's defaults file is read before construction, and the constructor keeps the
			// returned Properties as its defaultProperties.
			Properties properties = loadDefaultProperties(type);

			ProbeConfigDef configDef = new ProbeConfigDef(type, element, properties);
			// With duplicate types, the list keeps the first definition's position while the map
			// ends up holding the later one.
			if (configsByType.get(type) == null) {
				configList.add(configDef);
			}
			configsByType.put(type, configDef);
		}
	}

	public static Map<String, ProbeConfigDef> getConfigDefs() {
		getAll();
		return configsByType;
	}

	public static ProbeConfigDef getByType(String type) {
		getAll();
		return configsByType.get(type);
	}

	/**
	 * Concatenates each definition's toXML in list order inside one root element.
	 */
	public static String getListAsXML() {
		getAll();
		StringBuilder sb = new StringBuilder();
		sb.append("<ProbeConfigDefs>");
		for (ProbeConfigDef def : configList) {
			sb.append(def.toXML());
		}

		sb.append("</ProbeConfigDefs>");
		return sb.toString();
	}

	public String getType() {
		return type;
	}

	public Properties getDefaultProperties() {
		return defaultProperties;
	}

	public String getDescription() {
		return description;
	}

	public String getWizardFileName() {
		return wizardFile;
	}

	public String getTestClassPath() {
		return testClassPath;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public List<ProbeConfigPropertyDef> getProperties() {
		return properties;
	}

	/**
	 * Linear search with exact, case-sensitive name match; null or no match returns null.
	 */
	public ProbeConfigPropertyDef getProperty(String name) {
		if (name == null) {
			return null;
		}

		for (ProbeConfigPropertyDef propDef : properties) {
			if (propDef.getName().equals(name)) {
				return propDef;
			}
		}

		return null;
	}

	public String[] getFileNameTokens() {
		return fileNameTokens;
	}

	public String[] getAdditionalUniqueTokens() {
		return additionalUniqueTokens;
	}

	public String[] getNameAttributes() {
		return nameAttributes;
	}

	public String getKey() {
		// Falls back to whatever AppMessages returns for the key, so callers see the localized
		// text.
		return AppMessages.get(locale, key);
	}

	/**
	 * Returns the default-file value when the name is present there, otherwise the caller's
	 * default. Both the empty-name case and the missing-defaults case log an error and return the
	 * caller's default.
	 */
	public String getPropertyValue(String propertyName, String defaultPropertyValue) {
		String value = defaultPropertyValue;

		if (AppUtil.isEmpty(propertyName)) {
			AppLogger.error("Invalid input argument found. Property Name = [%s].", propertyName);
			return value;
		}

		if (defaultProperties != null) {
			value = defaultProperties.getProperty(propertyName, defaultPropertyValue);
		} else {
			AppLogger.error("ProbeConfigDef object is NULL for [%s].", type);
		}

		return value;
	}

	public String getPropertiesFileName(Properties probeProps) {
		// The name is the type followed by "_value" for each token in order. Example: type "db",
		// tokens host and port, host "a_b:1", port unset gives "db_a-b-1_.properties". A missing
		// value still adds "_", and with no tokens attribute the single empty token yields
		// "db_.properties" unless probeProps has an empty key.
		String fileNameBase = type;

		// Append the value of each token property, with '\', '_' and ':'
		// replaced by '-', separated by '_'.
		if (fileNameTokens != null) {
			for (String token : fileNameTokens) {
				String value = probeProps.getProperty(token);
				if (value == null) {
					value = "";
				}

				value = value.replace('\\', '-').replace('_', '-').replace(':', '-');
				fileNameBase += "_" + value;
			}
		}

		return fileNameBase + ".properties";
	}

	public List<ProbeConfig> getAllConfigs() {
		List<ProbeConfig> probeConfList = new ArrayList<ProbeConfig>();
		List<ProbeConfig> allConfigs = ProbeConfig.getAll();
		// ProbeConfig.getAll may return null, which is treated as no configs.
		if (allConfigs == null) return probeConfList;
		for (ProbeConfig probeConfig : allConfigs) {
			// Exact, case-sensitive comparison of the stored probe type against this definition's
			// type.
			if (probeConfig.getProbeType().equals(getType())) {
				probeConfList.add(probeConfig);
			}
		}

		return probeConfList;
	}

	public String getConfImplementationClassPath() {
		return confImplementationClassPath;
	}

	public String getPerfImplementationClassPath() {
		return perfImplementationClassPath;
	}

	public String getCleanUpClassPath() {
		return cleanUpClassPath;
	}

	/**
	 * Emits only the type, the description inside CDATA, and each property's XML; key, editable
	 * flag and class paths are left out.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("<Probe type=\"%s\">", this.type));

		sb.append(String.format("<Description><![CDATA[%s]]></Description>", description));

		sb.append("<Properties>");
		for (ProbeConfigPropertyDef propDef : properties) {
			sb.append(propDef.toXML());
		}
		sb.append("</Properties>");

		sb.append("</Probe>");

		return sb.toString();
	}

	/**
	 * Compares the localized key, not the raw message key, ignoring case. If nothing matches, the
	 * input is returned unchanged, so callers cannot tell a miss from a type that equals its key.
	 */
	public static String getTypeByKey(String key) {
		for (ProbeConfigDef def : ProbeConfigDef.getAll()) {
			if (def.getKey().equalsIgnoreCase(key)) {
				return def.getType();
			}
		}
		return key;
	}

	/**
	 * Empty type or name, or an unknown type, logs an error and returns the caller's default.
	 * Otherwise the lookup goes through the instance's getPropertyValue.
	 */
	public static String getPropertyValueByType(String probeType, String propertyName, String defaultPropertyValue) {
		String value = defaultPropertyValue;

		if (AppUtil.isEmpty(probeType) || AppUtil.isEmpty(propertyName)) {
			AppLogger.error("Invalid input argument found. Probe Type = [%s]. Property Name = [%s].", probeType,
					propertyName);
			return value;
		}

		// getConfigDefs loads the definitions if no call has loaded them yet.
		ProbeConfigDef configDef = getConfigDefs().get(probeType);

		if (configDef != null) {
			value = configDef.getPropertyValue(propertyName, defaultPropertyValue);
		} else {
			AppLogger.error("ProbeConfigDef object not found for [%s].", probeType);
		}
		return value;
	}

	private static Properties loadDefaultProperties(String probeType) {
		FileInputStream fis = null;
		Properties properties = new Properties();
		String filePath = "";

		if (AppUtil.isEmpty(probeType)) {
			AppLogger.error("Invalid input argument found. Probe Type = [%s].", probeType);
			return properties;
		}

		try {
			// Reads "<type in lower case>_default.properties" from the probe config folder. For
			// example, "DB" reads "db_default.properties".
			filePath = ProbePaths.getPath(ProbePaths.getProbeConfigFolder().getAbsolutePath(),
					probeType.toLowerCase() + "_default.properties");
			fis = new FileInputStream(filePath);
			properties.load(fis);
		} catch (IOException e) {
			AppLogger.warn("Error while reading default properties file for [%s]. Error: [%s].", probeType,
					e.getMessage());
		} finally {
			// The stream is handed to AppUtil.closeStream in every case, including when it is
			// still null because the open failed.
			AppUtil.closeStream(fis, filePath);
		}
		return properties;
	}

	public String getLicenseUsageCollectorClassPath() {
		return licenseUsageCollectorClass;
	}
}
