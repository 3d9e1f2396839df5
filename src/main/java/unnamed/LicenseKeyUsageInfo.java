/*
 * Keeps license usage counts in one static Properties table that is stored encrypted at
 * usageFilePath plus ".enc". Each read or write goes through a plain copy at usageFilePath, which
 * a finally block deletes, so the plain file exists only during a call. loadUsage must run before
 * the other methods, because the table is null until then. Keys are either a license id with its
 * count, or a probeTypeId!licenseId pair with one probe's share.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class LicenseKeyUsageInfo {

	public static final String usageFilePath = ProbePaths.getPath(ProbePaths.getConfigurationFolder().getAbsolutePath(), "licenseUsage.dat");
	
	private static Properties usageProperties;
	
	public static void loadUsage() {
		try {
			File propFile = new File(usageFilePath + ".enc");
			// A missing file is logged and leaves an empty table rather than null.
			if (!propFile.exists()) {
				logEvent(LogLevel.error, "loadLicenseUsage", "Could not find the license usage property file. File Path: [ " + usageFilePath + ".enc ]");
				usageProperties = new Properties();
				return;
			}
			
			CryptoUtils.decryptFile(propFile, usageFilePath);
			usageProperties = AppUtil.loadProperties(new File(usageFilePath));
			if (usageProperties == null) {
				logEvent(LogLevel.error, "loadLicenseUsage", "Error while loading license usage properties file. File Path: [ " + usageFilePath + ".enc ]");
				usageProperties = new Properties();
			}
		} catch (Exception e) {
			// On an exception the table keeps whatever it held before this call.
			AppLogger.trace(e, "[LicenseKeyUsageInfo] [loadLicenseUsage] %s", "Exception occurred while reading license usage property file.");
		} finally{
			File decryptedPropsFile = new File(usageFilePath);
			if(decryptedPropsFile.exists()){
				decryptedPropsFile.delete();
			}
		}
	}
	
	public static void saveUsage(Map<String, Long> updatedUsageAgainstLicense) {
		try {
			// Entries are merged: keys absent from the map keep their stored values, and empty
			// keys are skipped.
			for (String key : updatedUsageAgainstLicense.keySet()) {
				if (AppUtil.isEmpty(key))
					continue;
				
				usageProperties.setProperty(key, String.valueOf(updatedUsageAgainstLicense.get(key)));
			}
			
			// If the plain write fails, encryption is skipped, so the .enc file keeps its old
			// contents while the table in memory already holds the new values.
			if (! AppUtil.storeProperties(usageProperties, new File(usageFilePath))) {
				logEvent(LogLevel.error, "setUsage", "Error while saving properties file. File Path: [ " + usageFilePath + " ]");
				return;
			}
			
			CryptoUtils.encryptFile(usageFilePath, usageFilePath + ".enc");
		} catch (Exception e) {
			AppLogger.trace(e, "[LicenseUsageCollector]" + " [setUsage] %s", "Exception occurred while writing license usage property file.");
		}
		finally{
			File decryptedMacFile = new File(usageFilePath);
			if(decryptedMacFile.exists()){
				decryptedMacFile.delete();
			}
		}
	}

	public static long getLicenseLimit(String licenseId) {
		// A missing or unparseable entry yields 0; otherwise it is whatever count was last stored
		// under that id.
		return AppUtil.parseLong(usageProperties.getProperty(licenseId), 0L);
	}

	public static void removeProbeUsage(String probeTypeId) {
		try {
			String licenseId = "";
			String licenseUsageKey = "";
			// If several keys contain probeTypeId, the last one iterated wins; the part after "!"
			// is taken as the license id.
			for(Object licenseMetricKey: usageProperties.keySet()){
				String tempLicenseUsageKey = String.valueOf(licenseMetricKey);
				if(tempLicenseUsageKey.contains(probeTypeId)){
					licenseUsageKey = tempLicenseUsageKey;
					String[] key= tempLicenseUsageKey.split("!");
					if(key.length != 2){
						logEvent(LogLevel.error, "removeProbeUsage", "Invalid usage id found. Id: [" + tempLicenseUsageKey + "].");
						return;
					}
					licenseId = key[1];	//Value corresponding to LicenseID in licenseUsage.dat property file is decremented by present LICENSE_METRIC_VALUE
				}
			}
			Object licenseMetricValue = usageProperties.remove(licenseUsageKey); //Deleted props: probetypeId!licenseId=licenseMetricValue 
			Object licenses = usageProperties.get(licenseId); //Updated props: licenseID=presentCount minus licenseMetricValue
			if(licenses == null){
				logEvent(LogLevel.error, "removeProbeUsage", "Can not found any license usage for license id: [" + licenseId + "].");
				licenses = 0;
			}
			// E.g. L1=10 and P1!L1=3 leave L1 with usage 7.
			long usage = AppUtil.parseLong(String.valueOf(licenses), 0L) - AppUtil.parseLong(String.valueOf(licenseMetricValue), 0L);
			// Search and remove license used which are zero.
			for( Object licenseMetric : new ArrayList<Object>(usageProperties.keySet())){
				if (AppUtil.parseLong(String.valueOf(usageProperties.get(licenseMetric)), -1L) == 0L){
					usageProperties.remove(licenseMetric);
				}
			}
			
			usageProperties.setProperty(licenseId, String.valueOf(usage));
			if (! AppUtil.storeProperties(usageProperties, new File(usageFilePath))) {
				logEvent(LogLevel.error, "removeProbeUsage", "Error while saving properties file. File Path: [ " + usageFilePath + " ]");
				return;
			}
			CryptoUtils.encryptFile(usageFilePath, usageFilePath + ".enc");
		} catch (Exception e) {
			AppLogger.trace(e, "[LicenseKeyUsageInfo] [removeProbeUsage] %s", "Exception occurred while writing license usage property file.");
		}
		finally{
			File decryptedPropsFile = new File(usageFilePath);
			if(decryptedPropsFile.exists()){
				decryptedPropsFile.delete();
			}
		}
	}
	
	/**
	 * Prefixes the class and method names through a "[%s] %s" pattern and logs in the util
	 * category.
	 */
	protected static void logEvent(LogLevel level, String methodName, String message) {
		AppLogger.log(LogCategory.util, level, "[LicenseKeyUsageInfo]" + " [%s] %s", methodName, message);
	}
}
