/*
 * Resolves every file and folder location the application reads or writes. Each location is a
 * static method that joins parts with getPath and wraps the result in a File. Base folders come
 * from AppProperties keys read once, when the class loads. Each key falls back to a relative
 * default, which resolves against the process's working directory. Other locations are fixed under
 * AppConstants.APP_HOME. Most methods build a new File on each call without touching the disk, but
 * six create their folder first, and four folders are resolved to File objects at load time and
 * handed out as the same instances.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.util.Date;

/**
 * The class <code>ProbePaths</code> represents starting path for all the
 * resource file.
 * 
 */
public class ProbePaths {

	/**
	 * Appended to every performance data and template file name built here.
	 */
	public final static String PERF_EXTENSION = ".perf";
	public final static String NEWLINE = "\n";

	/**
	 * These fields keep the value seen when the class loaded, so later changes to the properties
	 * do not reach them.
	 */
	private static String PERF_DATA_FOLDER = AppProperties.get("resource.perf.data.folder", "../data/resoucePerf");
	private static String CONFIG_DATA_FOLDER = AppProperties.get("resource.config.data.folder",
			"../data/resouceConfig");
	private static String PROBE_CUSTOM_DATA_FOLDER = AppProperties.get("resource.probe.custom.data.folder",
			"../data/probeCustomData");
	/**
	 * Names the per-day subfolder under PERF_DATA_FOLDER with the yyyyMMdd pattern, shared by
	 * every dated perf path below.
	 */
	private static DateFormatProvider DATE_FORMAT = new DateFormatProvider("yyyyMMdd");
	private static String PERF_TEMPLATE_FOLDER = AppProperties.get("perf.data.template.folder", "../data/datatemplates");
	private static String RAW_INPUT_FOLDER = AppProperties.get("raw.input.folder", "../data/rawCurrent");
	private static String RAW_ARCHIVE_FOLDER = AppProperties.get("raw.archive.folder", "../data/rawArchive");
	private static String RAW_PROBE_DATA_FOLDER = AppProperties.get("raw.probe.data.folder","../data/raw");
	private static String RAW_PROBE_DATA_PROCESSED_FOLDER = AppProperties.get("raw.probe.data.processed.folder","../data/raw/processed");
	private static String RAW_FAILED_PROBE_DATA_FOLDER = AppProperties.get("raw.failed.probe.data.folder","../data/raw/failed");
	private static String NOTES_FOLDER = AppProperties.get("notes.storage.folder", "../data/notes");
	private static String PROBE_CONFIG_FOLDER = AppProperties.get("probe.config.folder", "../conf/probe");
	private static String QUERY_FOLDER = AppProperties.get("query.folder", "../conf/queries");
	private static String CALENDAR_FOLDER = AppProperties.get("calendar.folder", "../conf/calendar");
	private static String USER_CONFIG_BASE_FOLDER = AppProperties.get("user.config.base.folder", "../conf/users");

	/**
	 * These four keys have no default here, so their getters pass on whatever AppProperties
	 * returns for an unset key.
	 */
	private static String ATTR_DEF_FILE = AppProperties.get("attribute.def.file");
	private static String RESOURCE_DEF_FILE = AppProperties.get("resource.def.file");
	private static String TREE_DEF_FILE = AppProperties.get("tree.def.file");
	private static String PERF_REGEX_PATTERNS_FILE = AppProperties.get("perf.regex.patterns.file");
	/**
	 * Plain names, joined to APP_HOME or a configured folder by the getters.
	 */
	private static String TEMP_FOLDER_NAME = "temp";
	private static String DOWNLOAD_FOLDER_NAME = "download";
	private static String LIB_FOLDER_NAME = "lib";
	private static String SEARCH_QUERY_DEF_FILE = AppProperties.get("search.query.def.file", "../conf/SearchQueries.xml");
	private static String CUSTOM_QUERY_FILE = AppProperties.get("custom.query.file", "../conf/CustomQueries.xml");
	private static String USER_CREDENTIAL_FILE = AppProperties.get("user.credential.file", "../conf/UserCredentials.xml");
  private static String PROBE_CONFIG_DEF_FILE = AppProperties.get("probe.config.def.file", "../conf/probe/ProbeConfigDefs.xml");
  private static String LOG4J_CONFIG_FILE = AppProperties.get("log4j.config.file","../conf/log4j.xml");
  private static String LICENSE_FILE = AppProperties.get("license.file","../conf/license.txt");
  /**
   * Kept as read when set; getDynamicCounterFolder fills it on first use when it is null.
   */
  private static String DYNAMIC_COUNTER_FOLDER = AppProperties.get("dynamic.counter.folder");
	private static String APP_DESCRIPTOR_NAME = "appDescriptor";
	private static final String APP_GIST_FILE_NAME = "appGistDoNotDelete.enc";

	/**
	 * Resolved once at load into shared File objects; all four default to the same folder, so they
	 * name one place unless configured apart.
	 */
	private static File NEW_CONF_FOLDER = getFile(AppProperties.get("resource.configuration.data.folder","../data/resouceConfig"));
	private static File ID_SIG_REL_FOLDER = getFile(AppProperties.get("resource.idMap.data.folder","../data/resouceConfig"));
	private static File RELATION_FOLDER = getFile(AppProperties.get("resource.relation.data.folder","../data/resouceConfig"));
	private static File PROBE_META_FOLDER = getFile(AppProperties.get("resource.probe.meta.data.folder","../data/resouceConfig"));
	
	/**
	 * File names placed under the configuration folder by the export path getters.
	 */
	private static String EXPORT_STATUS_FILE_NAME = "exportStatus.properties";	
	private static String EXPORT_TASK_DEFS_FILE_NAME = "exportTaskDefs.xml";	
	private static String EXPORT_GROUP_DEFS_FILE_NAME = "exportGroupDefs.xml";	
	
	// ////// Utility Methods //////////////////////////////////////////////////

	/**
	 * <code>getPath</code> converts path components to a single, valid unix path
	 * 
	 * @param parts
	 *          one or more path components.
	 * @return valid unix path
	 */
	public static String getPath(String... parts) {
		// A null array gives null; an empty array also gives null, since the loop never runs.
		if (parts == null)
			return null;
		String path = null;
		// Parts are joined with '/' on every platform, e.g. ("../data", "cpu", "load.perf")
		// becomes "../data/cpu/load.perf". While path is still null, a null part leaves it null,
		// so leading nulls drop out; a later null part is appended as the text "null".
		for (String part : parts) {
			if (path == null) {
				path = part;
			} else {
				path += "/" + part;
			}
		}
		return path;
	}

	/**
	 * <code>getFile</code> creates and returns a <code>File</code> instance with
	 * the specified path.
	 * 
	 * @param parts
	 *          one or more path components.
	 * @return <code>File</code> instance
	 */
	public static File getFile(String... parts) {
		// When getPath gives null, as for no parts, the File constructor throws
		// NullPointerException.
		return new File(getPath(parts));
	}

	// ////// Public methods ///////////////////////////////////////////////////
	public static File getPerfDataFolder(Date date) {
		// One day's performance data: PERF_DATA_FOLDER plus the date in yyyyMMdd form.
		return getFile(PERF_DATA_FOLDER, DATE_FORMAT.format(date));
	}

	public static File getPerfGroupFile(String groupName, String fileName, Date date) {
		// Day folder, then a group subfolder, then the file with .perf appended, e.g. group "cpu"
		// and name "load" give <perf folder>/<day>/cpu/load.perf.
		return getFile(PERF_DATA_FOLDER, DATE_FORMAT.format(date), groupName, fileName + PERF_EXTENSION);
	}

	public static File getPerfTemplateFile(String type, String name) {
		// Templates sit flat in one folder, named type_name.perf, e.g. "host" and "cpu" give
		// host_cpu.perf.
		return getFile(PERF_TEMPLATE_FOLDER, type + "_" + name + PERF_EXTENSION);
	}

	public static File getPerfResourceFolder(Date date, String resourceName) {
		return getFile(PERF_DATA_FOLDER, DATE_FORMAT.format(date), resourceName);
	}

	public static File getReportTemplateFile2(String reportName) {
		// Layout with one folder holding every template, each named after its report;
		// getReportTemplateFile below uses a folder per report instead.
		return getFile(AppConstants.APP_HOME, "rptdefs", "template", reportName + ".properties");
	}

	public static File getReportTemplateFile(String reportName) {
		// Per-report layout: rptdefs/<report>/template.properties.
		return getFile(AppConstants.APP_HOME, "rptdefs", reportName, "template.properties");
	}

	public static File getReportTemplateFolder(String reportName) {
		return getFile(AppConstants.APP_HOME, "rptdefs", reportName);
	}

	public static File getOldReportTemplateFolder() {
		// Folder of the single-folder layout used by getReportTemplateFile2.
		return getFile(AppConstants.APP_HOME, "rptdefs", "template");
	}

	public static File getReportFolder() {
		// Same path as getReportDefRoot; the overload taking a report name points elsewhere, under
		// misc/reports.
		return getFile(AppConstants.APP_HOME, "rptdefs");
	}

	public static File getThresholdFile(String thresholdName) {
		return getFile(AppConstants.APP_HOME, "rptdefs", "threshold", thresholdName + ".properties");
	}

	public static File getReportDefRoot() {
		return getFile(AppConstants.APP_HOME, "rptdefs");
	}

	public static File getReportViewSettingsRoot() {
		return getFile(AppConstants.APP_HOME, "misc", "reportViewSettings");
	}

	public static File getReportViewSettingsFile(String reportName) {
		return getFile(AppConstants.APP_HOME, "misc", "reportViewSettings", reportName , "view.properties");
	}

	public static File getReportInstanceDef(String reportName) {
		return getFile(AppConstants.APP_HOME, "misc", "reportDefs", reportName, "report.properties");
	}

	public static File getUserConfigFolder() {
		// Always under APP_HOME, while getUserConfigFile and getUserConfigTemplateFile use the
		// configurable USER_CONFIG_BASE_FOLDER; the two agree only when that folder is set to
		// match.
		return getFile(AppConstants.APP_HOME, "conf", "users");
	}

	public static File getPerfRootFolder() {
		return getFile(PERF_DATA_FOLDER);
	}

	public static File getConfigFolder() {
		return getFile(CONFIG_DATA_FOLDER);
	}

	public static File getLibFolder() {
		return getFile(AppConstants.APP_HOME, LIB_FOLDER_NAME);
	}

	public static File getProbeCustomDataFolder(){
		return getFile(PROBE_CUSTOM_DATA_FOLDER);
	}
	
	public static File getImportDataFolder() {
		// Created on demand with any missing parents, so callers can list or write into it
		// straight away; the raw data getters below repeat this pattern.
		File file = getFile(RAW_INPUT_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getArchiveDataFolder() {
		File file = getFile(RAW_ARCHIVE_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getRawProbeDataFolder() {
		File file = getFile(RAW_PROBE_DATA_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getRawFailedProbeDataFolder() {
		File file = getFile(RAW_FAILED_PROBE_DATA_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getRawProbeDataProcessedFolder() {
		File file = getFile(RAW_PROBE_DATA_PROCESSED_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getAttrDefFile() {
		// Wraps the configured attribute definition path as it stands.
		return getFile(ATTR_DEF_FILE);
	}

	public static File getResourceDefFile() {
		return getFile(RESOURCE_DEF_FILE);
	}

	public static File getTreeDefFile() {
		return getFile(TREE_DEF_FILE);
	}

	public static File getPerfRegexPatternFile() {
		return getFile(PERF_REGEX_PATTERNS_FILE);
	}

	public static File getAppTempFolder() {
		return getFile(AppConstants.APP_HOME, TEMP_FOLDER_NAME);
	}
	
	public static File getSearchQueryDefFile(){
		return getFile(SEARCH_QUERY_DEF_FILE);
	}

	public static File getCustomQueryFile(){
		return getFile(CUSTOM_QUERY_FILE);
	}

	public static File getUserCredentialFile(){
		return getFile(USER_CREDENTIAL_FILE);
	}

	public static File getNotesFolder(){
		return getFile(NOTES_FOLDER);
	}

	public static File getProbeConfigFolder(){
		return getFile(PROBE_CONFIG_FOLDER);
	}
	
	public static File getProbeConfigDefFile(){
		return getFile(PROBE_CONFIG_DEF_FILE);
	}

	public static File getLog4jConfigFile(){
		return getFile(LOG4J_CONFIG_FILE);
	}
	
	public static File getQueryFolder(){
		return getFile(QUERY_FOLDER);
	}
	
	public static File getCalendarFolder(){
		return getFile(CALENDAR_FOLDER);
	}
	
	public static File getLicenseFile() {
		return getFile(LICENSE_FILE);
	}

	public static File getConfigurationFolder(){
		// getPath already joins the parts, so this equals getFile(APP_HOME, "conf"); the export
		// path getters build on its absolute form.
		return getFile(getPath(AppConstants.APP_HOME, "conf"));
	}

	public static File getMiscFolder(){
		return getFile(getPath(AppConstants.APP_HOME, "misc"));
	}

	public static File getProbeDataDownloadConfig(String probeName){
		// One properties file per probe, named from the probe, e.g. probe "p1" gives
		// misc/probeDataDownloadConfig_p1.properties.
		return getFile(getPath(AppConstants.APP_HOME, "misc","probeDataDownloadConfig_"+probeName+".properties"));
	}

	public static File getExtAppDataDownloadConfig(String appName){
		return getFile(getPath(AppConstants.APP_HOME, "misc","extrAppDataDownloadConfig_"+appName+".properties"));
	}

	public static File getTempDownloadFolder() {
			// Nested under the folder from getAppTempFolder and created if absent.
			File file = getFile(AppConstants.APP_HOME, TEMP_FOLDER_NAME, DOWNLOAD_FOLDER_NAME);
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
	}

	public static File getUserConfigTemplateFile(){
		return getFile(USER_CONFIG_BASE_FOLDER, "template", "userReportConfig.xml");
	}

	public static File getUserConfigFile(String userName){
		return getFile(USER_CONFIG_BASE_FOLDER,userName, "userReportConfig.xml");
	}

	public static File getApplianceConfDir(String applianceName) {
		// A folder per appliance inside the probe config folder.
		return ProbePaths.getFile(PROBE_CONFIG_FOLDER, applianceName);
	}

	public static File getReportsFolder(){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports"));
	}

	public static File getReportDefsFolder(){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reportDefs"));
	}

	public static File getReportFolder(String reportName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName));
	}

	public static File getReportCustomPropFile(String reportName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, "custom.properties"));
	}
	
	public static String getExportStatusFilePath(){
		// Returns a String built from the absolute configuration folder, so the result does not
		// depend on the working directory.
		return getPath(getConfigurationFolder().getAbsolutePath(), EXPORT_STATUS_FILE_NAME);
	}
	
	public static String getExportDefFilePath(){
		return getPath(getConfigurationFolder().getAbsolutePath(), EXPORT_TASK_DEFS_FILE_NAME);
	}

	public static String getExportGroupDefFilePath(){
		return getPath(getConfigurationFolder().getAbsolutePath(), EXPORT_GROUP_DEFS_FILE_NAME);
	}

	public static File getDependencyReportCustomPropFile(String runName, String reportName, String instanceName){
		// Each run of a report instance gets its own folder below that instance's dependency
		// output folder, holding custom.properties.
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, instanceName, "dependency", runName, "custom.properties"));
	}

	public static File getDependencyOutputFolder(String reportName, String instanceName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, instanceName, "dependency"));
	}

	public static File getReportPropFile(String reportName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, "report.properties"));
	}
	
	public static File getRunFolder(String reportName, String runName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, runName));
	}
	
	public static File getRunPropFile(String reportName, String runName){
		return getFile(getPath(AppConstants.APP_HOME, "misc", "reports", reportName, runName, "run.properties"));
	}

	public static File getDynamicCounterFolder() {
		// When the property was unset, the path under the absolute config folder is computed and
		// stored back into the static field, so later calls reuse it.
		if (DYNAMIC_COUNTER_FOLDER == null)
			DYNAMIC_COUNTER_FOLDER = getPath(getConfigFolder().getAbsolutePath(),
						"dynamicCounters");
		// getPath with a single part returns it unchanged.
		return getFile(getPath(DYNAMIC_COUNTER_FOLDER));
	}

	public static File getTempFolder() {
		// The JVM's temporary directory from java.io.tmpdir, not the app temp folder of
		// getAppTempFolder.
		return getFile(System.getProperty("java.io.tmpdir"));
	}

	public static String getCoverLogo() {
		// Gives the image location as a String rather than a File.
		return getPath(AppConstants.APP_HOME, "resources", "images", "cover_logo.png");
	}

	public static String getCoverLogo1() {
		return getPath(AppConstants.APP_HOME, "resources", "images", "cover_logo1.png");
	}

	public static String getCoverLogo2() {
		return getPath(AppConstants.APP_HOME, "resources", "images", "cover_logo2.png");
	}
	
	public static File getNewConfFolder() {
		// Returns the same File built at class load on each call.
		return NEW_CONF_FOLDER;
	}
	
	public static File getIdSigRelFolder() {
		return ID_SIG_REL_FOLDER;
	}
	
	public static File getRelationFolder() {
		return RELATION_FOLDER;
	}
	
	public static File getProbeMetaFolder() {
		return PROBE_META_FOLDER;
	}
	
	
	public static File getRelationFileForMonth(String month) {
		// Relations for one month sit in a subfolder named by the month value as given, in a file
		// called R.txt.
		return getFile(getRelationFolder().getAbsolutePath(), month, "R.txt");
	}
	
	public static File getPerfCounterFile(Date date, String groupName, 
			String counterName, int moduleId) {
		// Counter files carry the module id in the name, e.g. counter "util" and module 3 give
		// util_3.perf, under the day and group folders.
		return getFile(PERF_DATA_FOLDER, DATE_FORMAT.format(date), groupName,
				counterName+"_"+moduleId+PERF_EXTENSION);
	}

	public static File getSysConfigFolder() {
		return getFile(AppConstants.APP_HOME, "conf", "sys");
	}

	public static File getAppDescriptorFile(int appId) {
		// Descriptor named by app id, e.g. 7 gives conf/sys/appDescriptor_7.xml.
		return getFile(getSysConfigFolder().getAbsolutePath(), APP_DESCRIPTOR_NAME + "_" + String.valueOf(appId) + ".xml");
	}

	public static File getAppVerificationGistFile() {
		// Kept in the configuration folder beside the export files.
		return getFile(getConfigurationFolder().getAbsolutePath(), APP_GIST_FILE_NAME);
	}

	public static File getTableFile(String tableName) {
		// The table name is used as the file name with no suffix added.
		return getFile(AppConstants.APP_HOME, "conf", "table", tableName);
	}

 public static File getProxoolPropFile(){
		return getFile(AppConstants.APP_HOME, "conf", "sys", "proxool.properties");
	}

	public static File getJdbcPropFolder(){
		return getFile(AppConstants.APP_HOME, "conf", "jdbc");
	}
	
	public static File getUnixRegexFolder(String regexName){
		// Regex files live under lib/unix/regex, named exactly as given.
		return getFile(AppConstants.APP_HOME, "lib", "unix", "regex", regexName);
	}
}
