/*
 * Keeps probe configurations as Java properties files in the probe config folder. Each file name
 * has the form <type>_<a>_<b>.properties, and its first part selects the ProbeConfigDef for that
 * probe type. A config is built from an XML element by parseFromXML, from one file by
 * getByFileName, or from every matching file by getAll. On load, the file name is checked against
 * the name the definition derives from the file's own contents. The constructor copies class
 * paths, key and display name from the definition. store, update and delete first confirm, by
 * canonical path, that the target stays inside the config folder.
 */
package com.cs.core.probe.conf;

import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.AppLogger;
import unnamed.ProbePaths;
import unnamed.AppUtil;
import unnamed.CryptoUtils;
import unnamed.XmlUtils;

public class ProbeConfig {
	/**
	 * getAll uses this pattern to choose files. Any name with at least two underscores that ends
	 * in .properties matches, for example "db_host_1.properties".
	 */
	private static final Pattern		FILE_NAME_PATTERN	= Pattern.compile(".*_.*_.*\\.properties");
	/**
	 * loadConfig splits a file name into three arguments with this format, and the first argument
	 * is the probe type.
	 */
	private static final MessageFormat	FILE_NAME_FORMAT	= new MessageFormat("{0}_{1}_{2}.properties");

	/**
	 * Base64 form of the file name passed to the constructor, with line breaks removed. It is set
	 * once and never changes.
	 */
	private String						encodedFileName;

	private String						probeType;									// the type key
	private Properties					props;
	private String						fileName;
	/**
	 * The values of the definition's name attributes joined with "-". It stays null when the type
	 * has no definition or the definition lists no name attributes.
	 */
	private String						displayName;
	private String						confImplementationClassPath;				// the classpath of the implementation of
																					// current type key
	private String						perfImplementationClassPath;				// the classpath of the implementation of
																					// current type key
	private String						collectorClassPath;
	private String						key;
	private String[]					keyNames;

	/**
	 * Both start times stay 0 until their setters are called, and they are never written to the
	 * file.
	 */
	private long						confCollectionStartTime;
	private long						perfCollectionStartTime;

	/**
	 * When ProbeConfigDef has no entry for the type, the class paths, key, key names and display
	 * name all stay null. Display name example: name attributes ["Host","Port"] with Host=db1 and
	 * Port unset gives "db1-", because a missing value counts as "".
	 */
	public ProbeConfig(String type, Properties props, String fileName) {
		super();

		this.probeType = type;
		this.props = props;
		AppProperties.getDefaultLocale();
		// getBytes uses the platform default charset. The encoding is taken from the name as
		// given, before the NFC step below, so for a decomposed name it can differ from the
		// encoding of fileName.
		this.encodedFileName = new String(new Base64().encode(fileName.getBytes())).replace("\r", "").replace("\n", "");
		this.fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);

		// find out the name / display for the current probe
		ProbeConfigDef confDef = ProbeConfigDef.getByType(type);
		if (confDef != null) {
			this.confImplementationClassPath = confDef.getConfImplementationClassPath();
			this.perfImplementationClassPath = confDef.getPerfImplementationClassPath();
			this.collectorClassPath = confDef.getCleanUpClassPath();
			this.key = confDef.getKey();
			this.keyNames = confDef.getAdditionalUniqueTokens();

			// lets calculate the display name
			String[] attrs = confDef.getNameAttributes();
			if (attrs != null) {
				for (String attr : attrs) {
					String value = this.props.getProperty(attr);
					if (value == null) value = "";
					if (this.displayName == null) this.displayName = value;
					else this.displayName = this.displayName + "-" + value;
				}
			}
		}
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	/**
	 * Returns null for a null element, an unknown type, or a password that cannot be encrypted.
	 * The file name comes from the definition applied to the collected properties, which is the
	 * same name loadConfig later checks files against.
	 */
	public static ProbeConfig parseFromXML(Element probeDoc) {
		if (probeDoc == null) return null;

		String type = XmlUtils.getAttribute(probeDoc, "type", "");
		ProbeConfigDef configDef = ProbeConfigDef.getByType(type);
		if (configDef == null) {
			AppLogger.log("CORLE_PROBECONFIG<COL>PARSEFROMXML<COL>_INVALID_TYPE<COL>_%S", type);
			return null;
		}

		// populate the property list
		Properties props = new Properties();
		// getElementsByTagName searches every descendant in document order, so nested Property
		// elements are collected too. When two share a name, the later value overwrites the
		// earlier.
		NodeList propertyNodes = probeDoc.getElementsByTagName("Property");
		if (propertyNodes != null) {
			for (int i = 0; i < propertyNodes.getLength(); i++) {
				Node node = propertyNodes.item(i);
				if (node instanceof Element) {
					Element elem = (Element) node;
					String name = XmlUtils.getAttribute(elem, "name", "");
					String value = XmlUtils.getText(elem, "");

					// Only the exact name "Password" is encrypted, and a failure drops the whole
					// config rather than keeping plain text.
					if (name.equals("Password")) {
						// the password is kept encrypted
						try {
							value = CryptoUtils.encrypt(value);
						} catch (Exception ex) {
							AppLogger.log("CORLE_PROBECONFIG<COL>PARSEFROMXML<COL>_UNABLE_TO_ENCRYPT_PASSWORD<COL>_%S", ex.getMessage());
							return null;
						}
					}
					props.setProperty(name, value);
				}
			}
		}

		// now create the config file name, the one loadConfig accepts
		String fileName = configDef.getPropertiesFileName(props);

		return new ProbeConfig(type, props, fileName);
	}

	/**
	 * The name is resolved inside the config folder. A name such as "../x.properties", whose
	 * canonical path leaves the folder, is rejected with a log entry, while a missing file returns
	 * null without one.
	 */
	public static ProbeConfig getByFileName(String fileName) {
		String path = ProbePaths.getProbeConfigFolder() + File.separator + fileName;
		File fileToLoad = new File(path);
		if (!isInConfigFolder(fileToLoad)) {
			AppLogger.log("CORLE_PROBECONFIG<COL>LOADCONFIG<COL>_INVALID_FILENAME<COL>_%S", fileName);
			return null;
		}
		if (!fileToLoad.exists()) {
			return null;
		}

		return ProbeConfig.loadConfig(fileToLoad);
	}

	/**
	 * Returns null, not an empty list, when the folder is unavailable, is not a directory, or
	 * listing fails. A missing folder is created first. Files that fail to load are left out of
	 * the list.
	 */
	public static List<ProbeConfig> getAll() {
		File probeConfigFolder = null;
		try {
			probeConfigFolder = ProbePaths.getProbeConfigFolder();
		} catch (NullPointerException e) {
			AppLogger.trace(e, "CORLE_PROBECONFIG.GETALL()<COL>_NO_FOLDER<COL>_NULL");
			return null;
		}

		if (probeConfigFolder == null) {
			AppLogger.log("CORLE_PROBECONFIG.GETALL()<COL>_NO_FOLDER<COL>_NULL");
			return null;
		}

		try {
			if (!probeConfigFolder.exists()) probeConfigFolder.mkdirs();
			if (!probeConfigFolder.isDirectory()) {
				AppLogger.log("CORLE_PROBECONFIG.GETALL()<COL>_NOT_FOLDER<COL>_%S", probeConfigFolder.getAbsolutePath());
				return null;
			}

			// get the files inside
			File[] files = AppUtil.listFilesMatching(probeConfigFolder, FILE_NAME_PATTERN);
			if (files == null) {
				AppLogger.log("CORLE_PROBECONFIG.GETALL()<COL>_NO_FILES_FOUND_IN_FOLDER<COL>_%S", probeConfigFolder.getAbsolutePath());
				return null;
			}

			List<ProbeConfig> probeConfigs = new ArrayList<ProbeConfig>();
			for (File propertyFile : files) {
				ProbeConfig config = ProbeConfig.loadConfig(propertyFile);
				if (config != null) probeConfigs.add(config);
			}
			return probeConfigs;
		} catch (Exception ex) {
			AppLogger.trace(ex, "ProbeConfig.getAll(): Exception");
		}
		return null;
	}

	/**
	 * The trailing separator keeps a sibling folder that shares the prefix from passing. For
	 * example, /conf/probes2/x is not accepted for base /conf/probes. Canonical paths resolve ".."
	 * and links, and an IOException counts as outside the folder.
	 */
	private static boolean isInConfigFolder(File file) {
		try {
			String base = ProbePaths.getProbeConfigFolder().getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A name that does not fit the three-part format makes parse throw a ParseException. That
	 * exception, like any other failure here, is logged and gives null. The stream is closed in
	 * finally on every path.
	 */
	private static ProbeConfig loadConfig(File file) {
		FileInputStream fis = null;
		try {
			Object[] params = FILE_NAME_FORMAT.parse(file.getName());
			if (params != null && params.length != 3) {
				AppLogger.log("CORLE_PROBECONFIG<COL>LOADCONFIG<COL>_INVALID_FILENAME<COL>_%S", file.getAbsolutePath());
				return null;
			}

			String type = params[0].toString();
			ProbeConfigDef configDef = ProbeConfigDef.getByType(type);
			if (configDef == null) {
				AppLogger.log("CORLW_PROBECONFIG<COL>LOADCONFIG<COL>_TYPE<COL>_%S_DOESN'T_EXIST", type);
				return null;
			}

			fis = new FileInputStream(file);
			Properties props = new Properties();
			props.load(fis);

			// now check if the probe properties are the same as the params in the config definition
			if (!file.getName().equals(configDef.getPropertiesFileName(props))) {
				AppLogger.log("CORLW_PROBECONFIG<COL>LOADCONFIG<COL>_FILENAME_AND_CONTENT_IS_INCONSISTENT_%S_%S", file.getName(),
						configDef.getPropertiesFileName(props));
				return null;
			}
			// The raw file name is passed on, and the constructor normalises it to NFC for
			// fileName.
			return new ProbeConfig(type, props, file.getName());
		} catch (Exception e) {
			AppLogger.trace(e, "ProbeConfig:loadConfig: exception");
		} finally {
			if (fis != null) try {
				fis.close();
			} catch (Exception e) {

			}
		}
		return null;
	}

	public static String getAllAsXMLString() {
		List<ProbeConfig> list = ProbeConfig.getAll();
		// When getAll fails, an empty list element is returned, so callers always get well-formed
		// XML.
		if (list == null) return "<ProbeConfigList />";

		StringBuilder sb = new StringBuilder();
		sb.append("<ProbeConfigList>");
		for (ProbeConfig pc : list) {
			sb.append(pc.toXML());
		}
		sb.append("</ProbeConfigList>");
		return sb.toString();
	}

	public ProbeConfigDef getConfigDef() {
		return ProbeConfigDef.getByType(this.probeType);
	}

	/**
	 * Uses no instance state and calls getAll each time, so every call rereads the folder. The
	 * type comparison ignores case, and a failed read gives an empty list, not null.
	 */
	public List<ProbeConfig> getAllProbeConfigsByType(String type) {
		List<ProbeConfig> pcList = new ArrayList<ProbeConfig>();
		List<ProbeConfig> pcAll = getAll();
		if (pcAll == null) return pcList;

		for (ProbeConfig pc : pcAll) {
			if (pc.getProbeType().equalsIgnoreCase(type)) {
				pcList.add(pc);
			}
		}
		return pcList;
	}

	public String getProbeType() {
		return probeType;
	}

	public Properties getProps() {
		return props;
	}

	public String getFileName() {
		return fileName;
	}

	// full path of the config file inside the probe config folder
	public String getFilePath() {
		return ProbePaths.getPath(ProbePaths.getProbeConfigFolder().getAbsolutePath(), fileName);
	}

	public String getName() {
		return displayName;
	}

	public String getConfImplementationClassPath() {
		return confImplementationClassPath;
	}

	public String getPerfImplementationClassPath() {
		return perfImplementationClassPath;
	}

	public String getCollectorClassPath() {
		return collectorClassPath;
	}

	public String[] getKeyNames() {
		return keyNames;
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder();
		// Type and file name are escaped as attributes. Properties are emitted in the key order of
		// the underlying Hashtable, which is not fixed.
		xml.append(String.format("<ProbeConfig type=\"%s\" file=\"%s\">", XmlUtils.escape(probeType), XmlUtils.escape(fileName)));
		if (props != null) {
			for (Object key : props.keySet()) {
				Object value = props.get(key);
				if (value == null) continue;

				// Values go out as held, so a password that came through parseFromXML appears in
				// encrypted form. A "]]>" inside a value is split across two CDATA sections.
				xml.append(String.format("<Property name=\"%s\"><![CDATA[%s]]></Property>", XmlUtils.escape(key.toString()),
						value.toString().replace("]]>", "]]]]><![CDATA[>")));
			}
		}
		xml.append("</ProbeConfig>");

		return xml.toString();
	}

	/**
	 * Only creates a new file, so an existing file with the same name is refused. The checks run
	 * in order: properties present, file name set, path inside the folder, file absent. The first
	 * failure appends its message to errorMsg when one is supplied and returns false.
	 */
	public boolean store(StringBuilder errorMsg) {
		if (props == null || props.size() == 0) {
			AppLogger.log("CORLE_PROBECONFIG<COL>STORENEW<COL>_NO_PROPERTIES_TO_STORE");
			if (errorMsg != null) {
				errorMsg.append("Empty data");
			}
			return false;
		}

		if (AppUtil.isEmpty(fileName)) {
			AppLogger.log("CORLE_PROBECONFIG<COL>STORENEW<COL>_EMPTY_FILENAME");
			if (errorMsg != null) errorMsg.append("Invalid filename");
			return false;
		}
		File newFile = ProbePaths.getFile(ProbePaths.getProbeConfigFolder().getAbsolutePath(), fileName);
		if (!isInConfigFolder(newFile)) {
			AppLogger.log("CORLE_PROBECONFIG<COL>STORENEW<COL>_INVALID_FILENAME<COL>_%S", fileName);
			if (errorMsg != null) errorMsg.append("Invalid filename");
			return false;
		}
		if (newFile.exists()) {
			AppLogger.log("CORLE_PROBECONFIG<COL>STORENEW<COL>_SAME_CONFIG_ALREADY_EXISTS<COL>_%S", newFile.getAbsolutePath());
			if (errorMsg != null) {
				errorMsg.append("Probe config already exists");
			}
			return false;
		}
		AppLogger.log("CORLI_PROBECONFIG<COL>STORENEW<COL>_STORING_NEW_PROBE_CONFIG_DATA<COL>_TYPE<COL>_%S,_FILE<COL>_%S", probeType,
				fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(newFile);
			// Properties.store writes an empty comment line and a timestamp line before the
			// escaped key/value pairs.
			props.store(fos, "");
			return true;
		} catch (Exception e) {
			if (errorMsg != null) errorMsg.append("Failed to save the data: " + e.getMessage());
			AppLogger.trace(e, "ProbeConfig:storeNew: Error while saving Probe Properties");
		} finally {
			if (fos != null) try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Copies into this config only the properties that the type's definition marks editable and
	 * that newConfig actually sets, so other keys keep their stored values. The in-memory
	 * properties change before the file checks, so when a check fails the instance holds the new
	 * values while the file keeps the old ones.
	 */
	public boolean update(ProbeConfig newConfig, StringBuilder errorMsg) {
		// check if the type exists or not
		ProbeConfigDef configDef = ProbeConfigDef.getByType(this.probeType);
		if (configDef == null) {
			AppLogger.log("CORLE_PROBECONFIG<COL>UPDATE<COL>_CONFIG_DEF_NOT_FOUND<COL>_TYPE<COL>_%S", probeType);
			if (errorMsg != null) {
				errorMsg.append("Probe config not found");
			}
			return false;
		}

		List<ProbeConfigPropertyDef> propertyDef = configDef.getProperties();
		if (propertyDef == null || propertyDef.size() == 0) {
			AppLogger.log("CORLE_PROBECONFIG<COL>UPDATE<COL>_CONFIG_DEF_PROPERTIES_NOT_FOUND<COL>_TYPE<COL>_%S", probeType);
			if (errorMsg != null) {
				errorMsg.append("Probe config properties not found");
			}
			return false;
		}

		for (ProbeConfigPropertyDef def : propertyDef) {
			if (!def.isEditable()) continue;
			String newValue = newConfig.props.getProperty(def.getName());
			if (newValue != null) {
				this.props.setProperty(def.getName(), newValue);
			}
		}

		FileOutputStream fos = null;
		File configFile = ProbePaths.getFile(ProbePaths.getProbeConfigFolder().getAbsolutePath(), fileName);
		if (!isInConfigFolder(configFile)) {
			AppLogger.log("CORLE_PROBECONFIG<COL>UPDATE<COL>_INVALID_FILENAME<COL>_%S", fileName);
			if (errorMsg != null) {
				errorMsg.append("Invalid filename");
			}
			return false;
		}
		if (!configFile.exists()) {
			AppLogger.log("CORLE_PROBECONFIG<COL>UPDATE<COL>_CONFIG_FILE_NOT_FOUND<COL>_%S", configFile.getAbsolutePath());
			if (errorMsg != null) {
				errorMsg.append("Probe config file not found");
			}
			return false;
		}
		AppLogger.log("CORLI_PROBECONFIG<COL>UPDATE<COL>_UPDATING_PROBE_CONFIG_DATA<COL>_TYPE<COL>_%S,_FILE<COL>_%S", probeType,
				fileName);
		try {
			// Opening the stream truncates the existing file, and props.store then rewrites every
			// property, not only the ones changed above.
			fos = new FileOutputStream(configFile);
			props.store(fos, "");

			return true;
		} catch (Exception e) {
			if (errorMsg != null) errorMsg.append("Failed to update the data: " + e.getMessage());
			AppLogger.trace(e, "ProbeConfig:update: Error while updating Probe Properties");
		} finally {
			if (fos != null) try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns false for a path outside the folder or a missing file. Otherwise it returns the
	 * result of File.delete.
	 */
	public boolean delete() {
		File configFile = ProbePaths.getFile(ProbePaths.getProbeConfigFolder().getAbsolutePath(), fileName);
		if (!isInConfigFolder(configFile)) {
			AppLogger.log("CORLE_PROBECONFIG<COL>DELETE<COL>_INVALID_FILENAME<COL>_%S", fileName);
			return false;
		}
		if (!configFile.exists()) {
			AppLogger.log("CORLE_PROBECONFIG<COL>DELETE<COL>_FILE_NOT_FOUND<COL>_%S", configFile.getAbsolutePath());
			return false;
		}
		AppLogger.log("CORLI_PROBECONFIG.DELETE<COL>_DELETING_THE_CONFIG_FILE<COL>_%S", configFile.getAbsolutePath());
		return configFile.delete();
	}

	/**
	 * Checks only whether the file exists, without the folder-boundary check the other file
	 * operations make.
	 */
	public boolean exists2() {
		File newFile = ProbePaths.getFile(ProbePaths.getProbeConfigFolder().getAbsolutePath(), fileName);
		if (newFile.exists()) {
			return true;
		}
		return false;
	}

	public String getKey() {
		return key;
	}

	public long getConfCollectionStartTime() {
		return this.confCollectionStartTime;
	}

	/**
	 * The start time is logged together with the display name before it is stored, so a null
	 * display name shows up as "null" in the log.
	 */
	public void setConfCollectionStartTime(long confCollectionStartTime) {
		AppLogger.log("Conf data collection started at [%s] for probe [%s]", confCollectionStartTime, getName());
		this.confCollectionStartTime = confCollectionStartTime;
	}

	public long getPerfCollectionStartTime() {
		return this.perfCollectionStartTime;
	}

	/**
	 * Works like the conf setter, but for the perf start time, which is kept separately.
	 */
	public void setPerfCollectionStartTime(long perfCollectionStartTime) {
		AppLogger.log("Perf data collection started at [%s] for probe [%s]", perfCollectionStartTime, getName());
		this.perfCollectionStartTime = perfCollectionStartTime;
	}

}
