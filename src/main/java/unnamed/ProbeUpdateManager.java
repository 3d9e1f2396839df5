/*
 * Keeps the probe's global settings and runs the application self-update over FTP. A single lazily
 * built instance loads _global.properties from the probe config folder. setProperty encrypts each
 * value with CryptoUtils and getProperty decrypts it, and nothing reaches the disk until update
 * rewrites the whole file. openFtpConnection builds an FtpClient from these settings and enters a
 * folder named by the stored UUID. findNewUpdate, downloadAndVerifyUpdate and installPendingUpdate
 * then find a newer update zip, fetch it and its hash into app.updates.folder under a dot-prefixed
 * name, and unzip it into APP_HOME. The leading dot marks a downloaded zip not yet installed.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProbeUpdateManager {
	public final static String[] PROTOCOLS = { "FTP", "FTPS", "SFTP" };
	public final static String[] PROXY_TYPES = { "SOCKS5", "HTTP" };

	/**
	 * Keys of _global.properties; getProperty decrypts values under them on read, so they must be
	 * written encrypted, as setProperty does.
	 */
	public final static String LOGIN_USER = "LoginUser";
	public final static String LOGIN_PASSWORD = "LoginPassword";
	public final static String LICENSE_KEY = "LicenseKey";
	public final static String CUSTOMER_NAME = "CustomerName";
	public final static String SITE_NAME = "SiteName";
	public final static String ADMIN_NAME = "AdminName";
	public final static String ADMIN_EMAIL = "AdminEmail";
	public final static String TECH_NAME = "TechName";
	public final static String TECH_EMAIL = "TechEmail";
	public final static String FTP_METHOD = "FtpMethod";
	public final static String FTP_SERVER = "FtpServer";
	public final static String FTP_PORT = "FtpPort";
	public final static String FTP_USER = "FtpUser";
	public final static String FTP_PASSWORD = "FtpPassword";
	public final static String FTP_TRANSFER_MODE = "FtpTransferMode";
	public final static String FTP_PROXY_TYPE = "FtpProxyType";
	public final static String FTP_PROXY_SERVER = "FtpProxyServer";
	public final static String FTP_PROXY_PORT = "FtpProxyPort";
	public final static String FTP_PROXY_USER = "FtpProxyUser";
	public final static String FTP_PROXY_PASSWORD = "FtpProxyPassword";
	public final static String DATA_COLLECTION_TIME = "DataCollectionTime";
	public final static String DATA_COLLECTION_END_TIME = "DataCollectionEndTime";
	public final static String DATA_COLLECTION_START_TIME = "DataCollectionStartTime";
	public final static String IS_USER_CONFIGURED_DATA_COLLECTION_TIME = "IsUserConfiguredDataCollectionTime";
	public final static String TIME_ZONE = "TimeZone";
	public final static String UUID_PROPERTY = "UUID";
	private Properties props;
	/**
	 * Matches update zip names such as agent-probe-2.3-15.zip, capturing the version 2.3-15; the
	 * whole name must match.
	 */
	private static final String appFilePatternRegex = "\\w+-probe-(\\d+\\.\\d+-\\d+)\\.zip";
	private Pattern appFilePattern = null;

	/**
	 * Built on the first getInstance call; if the constructor throws, it stays null and the next
	 * call tries again.
	 */
	private static ProbeUpdateManager INSTANCE = null;

	public synchronized static ProbeUpdateManager getInstance() throws IOException {
		if (INSTANCE == null) {
			INSTANCE = new ProbeUpdateManager();
		}
		return INSTANCE;
	}

	private ProbeUpdateManager() throws IOException {
		appFilePattern = Pattern.compile(appFilePatternRegex);
		// The Properties start empty when the file is absent, so every getProperty gives null
		// until values are set.
		String path = ProbePaths.getProbeConfigFolder() + File.separator + "_global.properties";
		props = new Properties();
		if (!new File(path).exists()) {
			return;
		}
		// Read as UTF-8 rather than the ISO-8859-1 that Properties.load assumes for a byte stream.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			props.load(reader);
		}
	}

	public void setProperty(String key, String value) throws IOException {
		// Changes only the in-memory copy; update must be called to save it.
		props.setProperty(key, CryptoUtils.encrypt(value));
	}

	public String getProperty(String key) throws IOException {
		// An absent key gives null without calling decrypt.
		String property = props.getProperty(key);
		if (property == null) {
			return null;
		}
		return CryptoUtils.decrypt(property);
	}

	public void update() throws IOException {
		String path = ProbePaths.getProbeConfigFolder() + File.separator + "_global.properties";
		// A UUID is added only on the first save, when no file exists yet; later saves keep
		// whatever UUID is already held.
		if (!new File(path).exists()) {
			setProperty(UUID_PROPERTY, UUID.randomUUID().toString());
		}

		// Overwrites the file with every held property, written as UTF-8 with no comment line.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			props.store(writer, null);
		}
	}

	public FtpClient openFtpConnection() throws Exception {
		// Stays null, and is returned after logging, when a required setting is missing or when
		// reading or parsing a setting throws before the client is built.
		FtpClient ftp = null;
		String uuid = "";
		String server = "";
		try {
			uuid = getProperty(UUID_PROPERTY);
			if (AppUtil.isEmpty(uuid)) {
				AppLogger.error("UUID property not available in _global.properties file.");
				return ftp;
			}
			String method = getProperty(FTP_METHOD);
			if (AppUtil.isEmpty(method)) {
				AppLogger.error("FtpMethod property not available in _global.properties file.");
				return ftp;
			}
			server = getProperty(FTP_SERVER);
			if (AppUtil.isEmpty(server)) {
				AppLogger.error("FtpServer property not available in _global.properties file.");
				return ftp;
			}
			String user = getProperty(FTP_USER);
			if (AppUtil.isEmpty(user)) {
				AppLogger.error("FtpUser property not available in _global.properties file.");
				return ftp;
			}
			String password = getProperty(FTP_PASSWORD);
			if (AppUtil.isEmpty(password)) {
				AppLogger.error("FtpPassword property not available in _global.properties file.");
				return ftp;
			}
			// A blank port is passed as -1; a non-numeric one throws NumberFormatException, which
			// the catch below turns into a null return.
			int port = AppUtil.isEmpty(getProperty(FTP_PORT)) ? -1 : Integer.parseInt(getProperty(FTP_PORT));
			String proxyType = getProperty(FTP_PROXY_TYPE);
			String proxyServer = getProperty(FTP_PROXY_SERVER);
			String proxyUser = getProperty(FTP_PROXY_USER);
			String proxyPassword = getProperty(FTP_PROXY_PASSWORD);
			int proxyPort = AppUtil.isEmpty(getProperty(FTP_PROXY_PORT)) ? -1
					: Integer.parseInt(getProperty(FTP_PROXY_PORT));
			// A proxy type without a proxy server is refused; a server without a type is passed
			// through.
			if (!AppUtil.isEmpty(proxyType) && AppUtil.isEmpty(proxyServer)) {
				AppLogger.error("FTP proxy server is not available in _global.properties file.");
				return ftp;
			}
			// Passive mode is the default: blank or "passive" gives true, any other value false.
			boolean passive = AppUtil.isEmpty(getProperty(FTP_TRANSFER_MODE))
					|| getProperty(FTP_TRANSFER_MODE).equals("passive");
			ftp = new FtpClient(method, server, port, passive, user, password, proxyType, proxyServer, proxyPort,
					proxyUser, proxyPassword);
			ftp.connect();
			// The UUID-named remote folder is expected to exist; if entering it fails, the catch
			// creates it and enters it.
			if (!AppUtil.isEmpty(uuid)) {
				ftp.changeDirectory(uuid);
			} else {
				ftp.mkdir("testFTP");
				ftp.changeDirectory("testFTP");
			}
		} catch (Exception e) {
			AppLogger.trace(e, "Exception while connecting to FTP server: [%s].", server);
			// No client was made when a setting could not be read, as with a missing setting.
			if (ftp == null) {
				return ftp;
			}
			// Any failure after the client exists, connect included, is handled as a missing UUID
			// folder; exceptions from mkdir or changeDirectory here leave the method.
			if (!AppUtil.isEmpty(uuid)) {
				ftp.mkdir(uuid);
				ftp.changeDirectory(uuid);
			}
		}
		// Writes a small trial.txt into the current remote folder before handing back the client;
		// an upload failure propagates.
		ftp.upload("trial".getBytes(), "trial.txt");
		return ftp;
	}

	/**
	 * Expects the client in the folder that holds updates and leaves it there on return.
	 */
	public String findNewUpdate(FtpClient ftp) throws Exception {
		try {
			// No updates folder on the server means no update, and the client stays where it was.
			ftp.changeDirectory("updates");
		} catch (Exception e) {
			return null;
		}
		for (String fileName : ftp.listFiles()) {
			Matcher matcher = appFilePattern.matcher(fileName);
			if (matcher.matches() && matcher.groupCount() == 1) {
				// A name already present locally, either as the dot-prefixed download or the
				// installed plain copy, is skipped.
				if (!new File(AppProperties.get("app.updates.folder") + File.separator + "." + fileName).exists()
						&& !new File(AppProperties.get("app.updates.folder") + File.separator + fileName).exists()) {
					// The first newer file in listing order wins, not the newest; e.g. 2.10-0
					// beats a running 2.9-3 because 10 > 9.
					if (compareVersions(matcher.group(1), AppProperties.getAppVersion()) > 0) {
						ftp.changeDirectory("..");
						return fileName;
					}
					AppLogger.debug("File is not new: " + fileName);
				}
			} else {
				AppLogger.debug("No app update found");
			}
		}
		ftp.changeDirectory("..");
		return null;
	}

	public void downloadAndVerifyUpdate(FtpClient ftp, String fileName) throws Exception {
		ftp.changeDirectory("updates");
		// The zip is saved locally with a leading dot, the mark that hasPendingUpdates and
		// installPendingUpdate look for.
		ftp.downloadFile(AppProperties.get("app.updates.folder"), "." + fileName, fileName);
		ftp.downloadFile(AppProperties.get("app.updates.folder"), fileName + ".hash", fileName + ".hash");
		ftp.changeDirectory("..");

		String calculatedHash = CryptoUtils
				.computeChecksum(AppUtil.readBinaryFile(AppProperties.get("app.updates.folder") + File.separator
						+ "." + fileName));
		BufferedReader reader = new BufferedReader(new FileReader(AppProperties.get("app.updates.folder")
				+ File.separator + fileName + ".hash"));
		// Only the first line of the hash file is compared; an empty file gives null, which never
		// equals the computed checksum.
		String expectedHash = reader.readLine();
		reader.close();
		// On mismatch both downloaded files are deleted before throwing, so the bad zip is never
		// installed; on success the .hash file stays.
		if (!calculatedHash.equals(expectedHash)) {
			new File(AppProperties.get("app.updates.folder"), "." + fileName).delete();
			new File(AppProperties.get("app.updates.folder"), fileName + ".hash").delete();
			throw new Exception("Corrupt app update " + fileName + ". Correct = ****" + expectedHash + "**** Calculated = ****" + calculatedHash + "****");
		}
	}

	public boolean hasPendingUpdates() {
		// Pending means any dot-prefixed .zip; listFiles gives null when the folder is missing or
		// unreadable, which counts as none.
		File[] files = new File(AppProperties.get("app.updates.folder")).listFiles(new FileFilter() {
			public boolean accept(File file) {
				AppLogger.debug("Checking file " + file.getName());
				try {
					if (file.getName().startsWith(".") && file.getName().endsWith(".zip")) {
						return true;
					}
					return false;
				} catch (Exception e) {
					AppLogger.trace(e, "Error while listing updates file");
				}
				return false;
			}
		});
		if (files != null && files.length > 0) {
			return true;
		}
		return false;
	}

	public void installPendingUpdate() throws Exception {
		File[] files = new File(AppProperties.get("app.updates.folder"))
				.listFiles(new FileFilter() {
					public boolean accept(File file) {
						try {
							if (file.getName().startsWith(".") && file.getName().endsWith(".zip")) {
								return true;
							}
							return false;
						} catch (Exception e) {
							AppLogger.trace(e, "Error while listing updates file");
						}
						return false;
					}
				});
		File file = null;
		// Picks the highest by comparing whole names, e.g. .agent-probe-2.10-0.zip splits into '',
		// agent, probe, 2, 10, 0, zip; the words count as 0, so 10 against 9 puts it above
		// .agent-probe-2.9-4.zip.
		for (int i = 0; files != null && i < files.length; i++) {
			if (file == null) {
				file = files[i];
			} else if (compareVersions(files[i].getName(), file.getName()) > 0) {
				file = files[i];
			}
		}

		if (file == null) {
			AppLogger.debug("No application found");
			return;
		}

		AppLogger.debug("Application update file: " + file.toString());
		AppUtil.unzipFile(file, AppConstants.APP_HOME, true);
		// Dropping the leading dot makes the zip no longer pending and marks it as present for
		// findNewUpdate; the delete removes the file only when the rename did not move it.
		file.renameTo(new File(file.getParent() + File.separatorChar + file.getName().substring(1)));
		file.delete();
	}

	/**
	 * Compares the numbers in two versions, or two update file names, part by part, so 1.10-0 is
	 * newer than 1.9-0. A part that is not a number counts as 0.
	 */
	private static int compareVersions(String version1, String version2) {
		// Splits on both dots and hyphens, so 1.2-3 becomes 1, 2, 3.
		String[] parts1 = version1.split("[.-]");
		String[] parts2 = version2.split("[.-]");
		for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
			int result = Integer.compare(AppUtil.parseInt(parts1[i], 0), AppUtil.parseInt(parts2[i], 0));
			if (result != 0) {
				return result;
			}
		}
		// With all shared parts equal, the one with more parts is newer, e.g. 1.2-1 beats 1.2.
		return Integer.compare(parts1.length, parts2.length);
	}

	public static String getCustomerName() {
		// Gives an empty string, never null, both when the name is unset and when loading or
		// decrypting fails.
		String customerName = "";
		try {
			customerName = getInstance().getProperty(CUSTOMER_NAME);
			if(customerName == null){
				customerName = "";
			}
		} catch (Exception e) {
			AppLogger.trace(e, "", "");
		}
		return customerName;
	}

}
