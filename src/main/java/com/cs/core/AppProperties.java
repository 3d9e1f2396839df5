/*
 * Holds one process-wide Properties table that the static initialiser fills from
 * conf/app.properties, then conf/custom.properties, then every matching file under conf/sys and
 * conf/custom, so a key loaded later replaces the same key loaded earlier. Typed getters read that
 * table and fall back to caller defaults, while the setters rewrite a properties file on disk
 * before changing the table. Three date format providers and a category set are built once, after
 * all files are loaded. Only the user-zone formatter is rebuilt later, when server.timezone is
 * written through a setter. The locale helpers parse supported.locale as a comma-separated list of
 * language-country entries.
 */
package com.cs.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import unnamed.AppLogger;
import unnamed.AppUtil;
import unnamed.DateFormatProvider;
import unnamed.ProbePaths;

/**
 * Static-only holder: the key constants name entries in the shared table, and every getter and
 * setter works on the single static properties instance.
 */
public class AppProperties {

	public static final String ROOT_DRIVE = "RootDrive";
	// Tree/Map property files info
	public static final String PROP_ATTRIBUTE_DEF_FILE = "attribute.def.file";
	public static final String PROP_RESOURCE_DEF_FILE = "resource.def.file";
	public static final String PROP_TREE_DEF_FILE = "tree.def.file";

	public static final String PROP_RESOURCE_CONFIG_FOLDER = "resource.config.data.folder";
	public static final String PROP_RESOURCE_PERF_FOLDER = "resource.perf.data.folder";
	public static final String PROP_RESOURCE_PROBE_CUSTOM_DATA_FOLDER = "resource.probe.custom.data.folder";
	
	public static final String PROP_LOG_FOLDER = "log.folder";
	public static final String PROP_PERF_DATA_TEMPLATE_FOLDER = "perf.data.template.folder";
	public static final String PROP_RAW_INPUT_DATA_FOLDER = "raw.input.folder";
	public static final String PROP_RAW_ARCHIVE_DATA_FOLDER = "raw.archive.folder";
	public static final String PROP_RAW_PROBE_DATA_FOLDER = "raw.probe.data.folder";
	public static final String PROP_RAW_PROBE_DATA_PROCESSED_FOLDER = "raw.probe.data.processed.folder";
	public static final String PROP_RAW_FAILED_PROBE_DATA_FOLDER = "raw.failed.probe.data.folder"; 
	
	public static final String PROP_PERF_REGEX_PATTERN_FILE = "perf.regex.patterns.file";
	public static final String PROP_SEARCH_QUERY_DEF_FILE = "search.query.def.file";
	public static final String PROP_CUSTOM_SEARCH_QUERY_FILE = "custom.query.file";

	public static final String PROP_STORE_PERF_DATA_IN_PERFCACHE = "store.perf.data.in.perfcache";

	public static final String PROP_SEARCH_THREAD_COUNT = "search.thread.count";


	public static final String DEFAULT_AXIS_TYPE = "default.axis.type";
	public static final String REPORT_VALID_FILES_FOR_DOWNLOAD = "report.valid.files.for.download";
	public static final String DOWNLOAD_FTP_TIMEOUT = "download.ftp.timeout";

	public static final String DOWNLOADER_BATCH_FILE_COUNT = "downloader.batch.file.count";
	public static final String DOWNLOAD_THREAD_INTERVAL = "download.probedata.interval";
	public static final String DOWNLOADER_THRESHOLD_DAY = "downloader.threshold.day";
	public static final String DOWNLOADER_TOP_LEVEL_THRESHOLD_DAY = "downloader.top.level.threshold.day";
	public static final String THRESHOLD_DOWNLOADER = "downloader.threshold";

	public static final String EXT_APP_DOWNLOADER_BATCH_FILE_COUNT = "ext.app.downloader.batch.file.count";

	public static final String RAW_DATA_PROCESS_THREAD_INTERVAL = "raw.data.process.thread.interval";
	public static final String IMPORT_THREAD_INTERVAL = "import.thread.interval";
	public static final String UPLOAD_THREAD_INTERVAL = "upload.thread.interval";
	public static final String LOG_UPLOAD_THREAD_INTERVAL  = "log.upload.thread.interval";
	public static final String PROP_NOTES_FOLDER = "notes.storage.folder";
	public static final String QUERY_FOLDER = "query.folder";
	public static final String CALENDAR_FOLDER = "calendar.folder";

	public static final String IS_ESX35_DEPLOYMENT = "is.esx35.deployment";
	public static final String IS_LICENSE_AGREEMENT_ACCEPTED = "is.license.agreement.accepted";
	public static final String REPORT_SCHEDULER_TOLERANCE_TIME_HOURS = "report.scheduler.toleranceTime.hours";

	public static final String COMPRESS_DATA_FILES = "compress.data.files";

	// properties which says from where to download svp runtime
	public static final String SVP_RUNTIME_LOCATION = "SVP.runtime.location";
	public static final String HITACHIRMLIB_RUNTIME_LOCATION = "HITACHIRMLIB.runtime.location";

	public static final String PROP_UI_SEC_CUTOFF_TIME_RANGE_IN_MINUTES = "ui.sec.cutoff.time.range.in.minutes";
	public static final String PROP_UI_ALLOWED_TIME_RANGE_IN_DAYS = "ui.allowed.time.range.in.days";
	public static final String PROP_UI_TIME_RANGE_IN_MINUTES = "ui.time.range.in.minutes";
	public static final String PROP_UI_PRIMARY_RESOURCE_FOR_CHARTS = "ui.primary.resource.limit.for.charts";
	public static final String PROP_UI_SECONDARY_RESOURCE_FOR_CHARTS = "ui.secondary.resource.limit.for.charts";
	
	public static final String IMPORT_DECRYPT_RAW_DATA_FILES = "import.decrypt.raw.data.files";

	public static final String APP_USER_CREDENTIALS_FILE = "user.credential.file";

	public static final String MAKE_EVENTS_FIRST_CLASS = "make.events.firstclass";

	public static final String REPORT_SCHEDULER_WAKEUP_INTERVAL_IN_SECS = "report.scheduler.wakeup.interval.in.secs";

	public static final String RESOURCE_NAME_OBFUSCATION = "resource.name.obfuscation";

	public static final String USER_ACTIVITY_FOLDER = "user.activity.folder";

	public static final String SERVER_START_STOP_STATUS_FILE = "server.start.stop.status.file";
	
	public static final String MAIL_SUBSCRIBER_FILE_PATH = "mail.subscriber.file";
	public static final String SELF_HOST = "self.host";
	
	public static final String MAIL_HOST = "mail.host";
	public static final String MAIL_PORT = "mail.port";
	public static final String MAIL_FROM = "mail.from";
	public static final String MAIL_TO = "mail.to";
	public static final String MAIL_USER = "mail.user";
	public static final String MAIL_PASSWORD = "mail.password";
	
	public static final String PROBE_CONFIG_FOLDER = "probe.config.folder";
	public static final String PROBE_CONFIG_DEF_FILE = "probe.config.def.file";
	public static final String LOG4J_CONFIG_FILE = "log4j.config.file";
	
	public static final String PROBE_SUPPORTED_TYPES = "probe.supported.types";
	
	public static final String FTP_SERVER = "ftp.server";
	public static final String FTP_USER = "ftp.user";
	public static final String FTP_PASSWORD = "ftp.password";
	public static final String SFTP_SERVER = "sftp.server";
	public static final String SFTP_USER = "sftp.user";
	public static final String SFTP_PASSWORD = "sftp.password";
	
	public static final String APP_VERSION="app.version";
	
	public static final String FLASHUI_TAB_NAME="ui.flash.tab.name";
	
	public static final String APP_PREVIOUS_VERSION = "app.previous.version";
	public static final String APP_UPDATES_FOLDER = "app.updates.folder";
	
	// HyperV monitoring
	public static final String HYPERV_SHARE_PATH = "HyperV.SharePath";
	public static final String HYPERV_UPDATE_PATH = "HyperV.UpdatePath";
	public static final String HYPERV_PERF_TIMEOUT = "HyperV.PerfTimeout";
	public static final String HYPERV_CONF_TIMEOUT = "HyperV.ConfTimeout";
	public static final String HYPERV_DATA_SET_SIZE = "HyperV.DataSetSize";
	public static final String HYPERV_MOVE_LOG_FILE = "HyperV.MoveLogFile";	

	public static final String PROBE_BACKUP_REMOVE_INTERVAL = "probe.backup.remove.interval";
	
	public static final String SERVER_TIMEZONE = "server.timezone";
	public static final String PROBE_TIMEZONE = "probe.timezone";
	
	public static final String USE_DEEP_PARALLEL_PROCESSING_FOR_QUERY = "use.deep.parallel.processing.for.query";
 
	public static final String ENABLE_QUERY_OUTPUT_LOG = "enable.query.output.log";
	public static final String ENABLE_IMPORT_LOG = "enable.import.log";
	
	public static final String MAX_PERF_ZIP_IMPORT = "max.perf.zip.import";
	
	public static final String IMPORT_THREAD_COUNT = "import.thread.count";
	
	public static final String MAX_IMPORT_BATCH_SIZE_IN_MB = "max.import.batch.size.in.mb";
	
	public static final String USE_PARALLEL_PROCESSING_FOR_IMPORT = "use.parallel.processing.for.import";
	
	public static final String LICENSE_FILE = "license.file";
	public static final String LICENSE_VERIFY = "license.verify";
	
	public static final String ENABLE_IN_MEMORY_PERF_DATA_COMPRESSION = "enable.in.memory.perf.data.compression";
	
	public static final String CUSTOMER_NAME = "customer.name";
	
	public static final String USER_CONFIG_BASE_FOLDER = "user.config.base.folder";	
	
	public static final String QUERY_CONDITIONS_ENABLED = "query.condtions.enabled";	
	
	public static final String APP_MODE = "app.mode";
	
	public static final String APP_BRAND = "app.brand";
	
	public static final String REPORT_COUNT_TO_KEEP = "report.count.to.keep";
	
	public static final String REPORT_CLEANUP_THREAD_INTERVAL = "report.cleanup.thread.interval";
	
	public static final String UI_EXCEL_ICON_PATH = "ui.excel.icon.path";
	public static final String UI_WORD_ICON_PATH = "ui.word.icon.path";
	public static final String UI_PDF_ICON_PATH = "ui.pdf.icon.path";
	
	public static final String MAX_DATAPOINTSTOCHART = "max.datapointsToChart";
	
	public static final String THRESHOLD_PROBE_IMPORT_CONF = "probe.importer.config.threshold";
	public static final String THRESHOLD_PROBE_IMPORT_PERF = "probe.importer.perf.threshold";
	public static final String THRESHOLD_REPORTS_NEXTRUNTIME = "reports.nextruntime.threshold";

	public static final String IS_DEFAULT_LANGUAGE_SET = "is.default.language.set";
	public static final String DEFAULT_LANGUAGE = "default.language";
	public static final String SUPPORTED_LOCALE = "supported.locale";
	public static final String PROBE_USER_LANGUAGE = "probe.user.langauge";
	
	public static final String REPORT_VERSION = "report.version";
	
	public static final String ETERNUS_RUNTIME_LOCATION = "Eternus.runtime.location";
	public static final String NETAPP_RUNTIME_LOCATION = "NetApp.runtime.location";
	
	public static final String ALERTS_SUBSCRIPTION = "alerts.subscription";
	public static final String ALERTS_HISTORY = "alerts.history";
	public static final String ALERTS_SMTPSETTINGS = "alerts.smtpsettings";
	public static final String ALERTS_RECIPIENTGROUPS = "alerts.recipientgroups";
	
	/**
	 * Shared by every reader and writer here; the static loaders add into it in order, so the last
	 * file that defines a key decides that key's value until a setter changes it.
	 */
	protected static Properties properties = new Properties();

	public static final String HNAS_RUNTIME_LOCATION = "HNAS.runtime.location";
	public static final String FUSION_RUNTIME_LOCATION = "FusionIo.runtime.location";
	
	public static final String MINIMUM_SUPPORTED_REPORT_VERSION="minimum.supported.report.version";
	
	public static final String USE_CHART_ENGINE_V2 ="use.chart.engine.v2";
	
	public static final String DYNAMIC_COUNTER_FOLDER = "dynamic.counter.folder";

	public static final String SQLSERVER_DRIVER_NAME	= "sql.probe.drivername";

	public static final String EXPORTCSV_DATA_FILE_NAME	= "data.zip";
	public static final String EXPORTCSV_PERF_FILE_NAME	= "Perf_Export";
	public static final String EXPORTCSV_PERF_DIR_NAME = "perf";
	public static final String EXPORTCSV_CONF_DIR_NAME = "conf";

	public static final String PENDING_RESULT_LIMIT_TO_PROCEED = "pending.result.limit.to.proceed";
	public static final String EXTERNAL_REQUEST_PENDING_RESULT_LIMIT_TO_PROCEED = "pending.result.limit.to.proceed.external";
	
	public static final String QUERY_PROCESS_SESSION_TIMEOUT_SECS = "query.process.session.timeout.secs";
	
	public static final String MESSAGE_KEY_PREFIXES = "message.key.prefixes";
	
	/**
	 * Properties to store configuration drive related data
	 */
	public static final String PROP_RESOURCE_CONFIGURATION_DATA_FOLDER = "resource.configuration.data.folder";
	public static final String PROP_RESOURCE_IDMAP_FOLDER = "resource.idMap.data.folder";
	public static final String PROP_RESOURCE_RELATION_FOLDER = "resource.relation.data.folder";
	public static final String PROP_RESOURCE_PROBE_META_FOLDER = "resource.probe.meta.data.folder";
	
	public static final String APP_DB_USE_NEW_CONFIGURATION_DATA_FORMAT = "app.db.use.new.configuration.data.format";
	public static final String APP_DB_OBJECT_COUNT_FOR_CONF = "app.db.object.count.for.conf";
	public static final String APP_DB_BLOCK_SIZE_FOR_CONF = "app.db.block.size.for.conf";
	public static final String APP_DB_PRELOAD_INDEX = "app.db.preload.index";
	public static final String APP_DB_USE_NEW_TIMESERIES_DATA_FORMAT = "app.db.use.new.timeseries.data.format";
	public static final String APP_DB_OBJECT_COUNT_FOR_PERF = "app.db.object.count.for.perf";
	public static final String APP_DB_BLOCK_SIZE_FOR_PERF = "app.db.block.size.for.perf";
	public static final String APP_DB_BLOCK_SIZE_OF_PERCENT_COUNTER_FOR_PERF = "app.db.block.size.of.percent.counter.for.perf";
	public static final String APP_DB_PERCENT_COUNT_FOR_OPTIMIZE_BLOCK_SIZE = "app.db.percent.count.for.optimize.block.size";
	public static final String APP_DB_CSFILE_CHANNEL_IDLE_TIME_IN_SECS = "app.db.csfile.channel.idle.time.in.secs";
	public static final String APP_DB_CSFILE_MONITOR_RUN_FREQUENCY_IN_SECS = "app.db.csfile.monitor.run.frequency.in.secs";
	
	public static final String APP_PATH_SCRIPT_DIAG = "script.diag";
	public static final String APP_PATH_SCRIPT_SYSSTAT = "script.sysstat";
	public static final String APP_PATH_UPGRADE_TASKS_FILE = "upgrade.tasks.file";
	
	public static final String PROBE_XEN_VERSION= "Xen.probe.version";
	public static final String PROBE_XEN_DUMP_RRD_ENABLE ="Xen.dumpRRD.enable";

	public static final String SERVER_UI_ENABLE_EXPORT_CSV_BUTTON_FLASH_UI = "enable.exportcsv.button.flash.ui";
	
	public static final String IMPORTER_WAIT_FOR_PROBE_DATA_INTERVAL_IN_SECS = "import.wait.for.probe.data.interval.in.secs";
	public static final String PROBE_GLOBAL_FILE_MONITOR_INTERVAL = "probe.file.monitor.interval";
	
	public static final String ENABLE_APP_VERIFICATION = "enable.app.verification";
	
	public static final String LINUX_RUNTIME_LOCATION = "LINUX.runtime.location"; 

	public static final String SCHEDULED_REPORT_INSTANCE_CREATOR_WAKEUP_INTERVAL_MINUTES = "scheduled.report.instance.creator.wakeup.interval";
	/**
	 * Private because it is only read once, by populateCategoriesHavingSubCategorySet during class
	 * initialisation.
	 */
	private static final String CATEGORIES_ALLOWING_SUBCATEGORY = "categories.allowing.subcategory";
	public static final String REPORTS_CONFIGURATION_NOT_IN_NEW_VERSION = "reports.configuration.not.in.new.version"; 
	public static final String IS_TREE_SUPPORTED = "is.tree.supported"; 
	public static final String EXPORT_TASK_PROCESSING_INTERVAL = "export.task.processing.interval";
	
	public static final String BIRT_ENGINE_HOME = "birt.engine.home";
	public static final String EXPORTER_LAGGING_BEHIND_BUFFER_IN_MINS = "exporter.lagging.behind.buffer.in.mins";

	public static final String PROBE_PERF_DATA_COLLECTION_CACHE_LIMIT = "probe.perf.data.collection.cache.limit";

	public static final String DISABLE_INITIAL_WAIT_FOR_EXPORT_TASKS = "disable.initial.wait.for.export.tasks";
		
	
	public static final String REPORT_SCHEDULE_NRT_INFO_SHOW = "report.schedule.nrt.info.show";

	/**
	 * Built during static initialisation with no explicit zone, unlike utcDf, which is pinned to
	 * Etc/UTC.
	 */
	private static DateFormatProvider serverDf = null;
	private static DateFormatProvider utcDf = null;
	/**
	 * Stays null when server.timezone is absent at start-up, so getUserDf can return null until
	 * set or setInAppProperties writes that key.
	 */
	private static DateFormatProvider userDf = null;
	/**
	 * Left null, rather than empty, when the configured list has no non-blank entry;
	 * isSubCategoryPermitted checks for that null.
	 */
	private static Set<String> categoriesHavingSubCategory;

	/**
	 * Applied by listFiles to directories as well as files, so loadAllProperties only descends
	 * into subfolders whose own names end in ".properties"; the match is case-sensitive.
	 */
	private static FilenameFilter propertiesFileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			if (name.endsWith(".properties")) {
				return true;
			}
			return false;
		}
	};
	
	static {
		// Order matters: conf/custom.properties and the folder files are loaded after
		// app.properties, so they override its keys. A missing app.properties is reported, but a
		// missing custom.properties is silently ignored.
		loadProperties("app.properties", false);
		loadProperties("custom.properties", true);
		// Directory loads come last, so any key defined under conf/sys or conf/custom wins over
		// both single files; conf/custom is loaded after conf/sys and wins over it.
		loadAllProperties(new File(AppConstants.APP_HOME+File.separator+"conf"+File.separator+"sys"));
		loadAllProperties(new File(AppConstants.APP_HOME+File.separator+"conf"+File.separator+"custom"));
		serverDf = new DateFormatProvider("yyyy-MM-dd HH:mm:ss");
		utcDf = new DateFormatProvider("yyyy-MM-dd HH:mm:ss", "Etc/UTC");
		// Read only after every file is loaded, so the zone comes from whichever file defined
		// server.timezone last.
		if(get(SERVER_TIMEZONE)!=null) {
			userDf = new DateFormatProvider("yyyy-MM-dd HH:mm:ss", get(SERVER_TIMEZONE));
		}
		// Runs once, after all loads; a later write of the categories key through a setter does
		// not refresh the set.
		populateCategoriesHavingSubCategorySet();
	}
	
	public static DateFormatProvider getServerDf() {
		return serverDf;
	}
	
	public static DateFormatProvider getUtcDf() {
		return utcDf;
	}
	
	/**
	 * May return null, see userDf.
	 */
	public static DateFormatProvider getUserDf() {
		return userDf;
	}

	/**
	 * Read-modify-write of conf/custom.properties: the file is reloaded fresh, so keys written by
	 * other callers survive, then the whole file is rewritten by Properties.store, which drops any
	 * hand-written comments and layout. The in-memory table is only changed after the write
	 * succeeds. Any failure is logged and rethrown wrapped, leaving memory untouched. The method
	 * is synchronized, so two such updates cannot interleave their read and write.
	 */
	public static synchronized void set(String key, String value) throws Exception {
		try {
			Properties customProps = new Properties();
			String propertiesFilePath = AppConstants.APP_HOME + File.separator + "conf" + File.separator + "custom.properties";
			if (new File(propertiesFilePath).exists()) {
				try (FileInputStream fileInputStream = new FileInputStream(propertiesFilePath)) {
					customProps.load(fileInputStream);
				}
			}
			customProps.setProperty(key, value);
			try (FileOutputStream fileOutputStream = new FileOutputStream(propertiesFilePath)) {
				customProps.store(fileOutputStream, "");
			}
			// Now update in memory version;
			properties.setProperty(key, value);
			// Keeps getUserDf consistent with the new zone without a restart.
			if(key.equals(SERVER_TIMEZONE)) {
				userDf = new DateFormatProvider("yyyy-MM-dd HH:mm:ss", value);
			}
		} catch (Exception e) {
			AppLogger.trace(e, "AppProperties:update: Error in updating custom properties");
			throw new Exception(e);
		}
	}
	
	/**
	 * Unlike set, this method overwrites conf/custom/<fileName> with exactly the given preferences
	 * and does not merge them with that file's earlier contents. It returns false for null
	 * preferences or an empty name, and also for any failure, which is logged rather than thrown.
	 */
	public static synchronized boolean storeAndSecureProperties(Properties preferences, String fileName) throws Exception {
		if (preferences == null || AppUtil.isEmpty(fileName)) {
			return false;
		}
		try {
			String relativePath = "conf" + File.separator + "custom" + File.separator + fileName;
			String propertiesFilePath = AppConstants.APP_HOME + File.separator + relativePath;
			File propertiesFile = ProbePaths.getFile(propertiesFilePath);
			// Creates conf/custom (and any missing ancestors) on first use, so the
			// FileOutputStream below does not fail for a missing folder.
			if(!propertiesFile.getParentFile().exists())
				propertiesFile.getParentFile().mkdirs();
			
			try (FileOutputStream fileOutputStream = new FileOutputStream(propertiesFilePath)) {
				preferences.store(fileOutputStream, "");
			}

			// Now update in memory version;
			properties.putAll(preferences);
			// Records the written file's path relative to APP_HOME in the verification gist file,
			// after the file has been written.
			AppVerifier.appendGist(relativePath, ProbePaths.getAppVerificationGistFile());
			return true;
		} catch (Exception e) {
			AppLogger.trace(e, "AppProperties:storeAndSecureProperties: Error in storing custom properties");
			return false;
		}
	}

	/**
	 * Same steps as set, but targets conf/app.properties. At the next start-up, a key also defined
	 * in custom.properties or under conf/sys or conf/custom will override this value again,
	 * because those are loaded later.
	 */
	public static synchronized void setInAppProperties(String key, String value) throws Exception {
		try {
			Properties customProps = new Properties();
			String propertiesFilePath = AppConstants.APP_HOME + File.separator + "conf" + File.separator + "app.properties";
			if (new File(propertiesFilePath).exists()) {
				try (FileInputStream fileInputStream = new FileInputStream(propertiesFilePath)) {
					customProps.load(fileInputStream);
				}
			}
			customProps.setProperty(key, value);
			try (FileOutputStream fileOutputStream = new FileOutputStream(propertiesFilePath)) {
				customProps.store(fileOutputStream, "");
			}
			// Now update in memory version;
			properties.setProperty(key, value);
			if(key.equals(SERVER_TIMEZONE)) {
				userDf = new DateFormatProvider("yyyy-MM-dd HH:mm:ss", value);
			}
		} catch (Exception e) {
			AppLogger.trace(e, "AppProperties:update: Error in updating App properties");
			throw new Exception(e);
		}
	}

	/**
	 * Writes to conf/users/<userName>/userSpecific.properties and never touches the shared table,
	 * so get does not see these values. The folder is created if absent. Exceptions propagate
	 * unwrapped and unlogged.
	 */
	public static synchronized void setUserProperty(String userName, String key, String value) throws Exception {
		File userConfDirForUser = ProbePaths.getFile(AppConstants.APP_HOME, "conf", "users", userName);
		if (!userConfDirForUser.exists()) {
			userConfDirForUser.mkdirs();
		}

		Properties customProps = new Properties();

		File userPrefFile = ProbePaths.getFile(userConfDirForUser.getAbsolutePath(), "userSpecific.properties");
		if (userPrefFile.exists()) {
			try (FileInputStream fileInputStream = new FileInputStream(userPrefFile)) {
				customProps.load(fileInputStream);
			}
		} else {
			// The empty file created here is overwritten at once by the store below.
			userPrefFile.createNewFile();
		}
		customProps.setProperty(key, value);
		try (FileOutputStream fileOutputStream = new FileOutputStream(userPrefFile)) {
			customProps.store(fileOutputStream, "");
		}

	}

	/**
	 * Copies the current keys into a new Hashtable, so later changes to the shared table do not
	 * show up in the returned map.
	 */
	public static Hashtable<String, String> getAllProperties() {
		Hashtable<String, String> allProperties = new Hashtable<String, String>();
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			String keyString = (String) it.next();
			allProperties.put(keyString, properties.getProperty(keyString));
		}
		return allProperties;
	}

	public static String get(String key) {
		return properties.getProperty(key);
	}

	public static String getAppVersion() {
		return properties.getProperty(APP_VERSION,"Unknown");
	}

	public static String getReportPluginVersion() {
		return properties.getProperty(REPORT_VERSION,"-1");
	}
	
	public static String getAppMode(){
		return properties.getProperty(APP_MODE,"probe");
	}
	
	public static String get(String key, String dflt) {
		return properties.getProperty(key, dflt);
	}

	/**
	 * A missing key or an unparseable value both give dflt. For example, "12" gives 12, while
	 * "1.5", "" or " 12" (Integer.parseInt does not trim) give dflt.
	 */
	public static int getInt(String key, int dflt) {
		String value = properties.getProperty(key);
		if (value == null) {
			return dflt;
		}
		int ret = dflt;
		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}

	/**
	 * Same fallback rules as getInt. Double.parseDouble trims surrounding whitespace and accepts
	 * forms such as "1e3", which gives 1000.0.
	 */
	public static double getDouble(String key, double dflt) {
		String value = properties.getProperty(key);
		if (value == null) {
			return dflt;
		}
		double ret = dflt;
		try {
			ret = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}

	/**
	 * Only a missing key yields dflt; a present value such as "yes" or "1" yields false even when
	 * dflt is true.
	 */
	public static boolean getBoolean(String key, boolean dflt) {
		String value = properties.getProperty(key);
		if (value == null) {
			return dflt;
		}

		// Boolean parsing property is bit tricky. It recognizes only the value
		// true
		// (case ignored) and let every other value return as false.
		return Boolean.parseBoolean(value);
	}

	protected static void loadProperties(String file, boolean ignoreNotFound) {
		InputStream is = null;
		String filePath = null;
		if (AppConstants.APP_HOME != null) {
			filePath = AppConstants.APP_HOME + File.separator + "conf" + File.separator + file;
			try {
				is = new FileInputStream(filePath);
				properties.load(is);
			} catch (FileNotFoundException e1) {
				if (!ignoreNotFound) {
					System.err.println("File " + filePath + " not found.");
					e1.printStackTrace(System.err);
				}
			} catch (IOException e) {
				System.err.println("Failed to load " + filePath + " file in classpath");
				e.printStackTrace(System.err);
			} finally {
				// Closes the stream on every path, including after a partial load; close errors
				// are ignored.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			try {
				is = AppProperties.class.getClassLoader().getResourceAsStream(file);
				// getResourceAsStream signals absence with null rather than an exception, hence
				// this check.
				if (is == null) {
					System.err.println("Failed to locate " + file + " from classpath");
					return;
				}
				properties.load(is);
			} catch (FileNotFoundException e1) {
				if (!ignoreNotFound) {
					System.err.println("File " + file + " not found.");
					e1.printStackTrace(System.err);
				}
			} catch (IOException e) {
				System.err.println("Failed to load " + filePath + " file in classpath");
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
	 * Walks a file or folder recursively and loads each properties file it reaches, ignoring any
	 * that vanish before they are opened. A missing top-level path is reported on standard error
	 * but is not an error.
	 */
	protected static void loadAllProperties(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				// Only entries whose names end in ".properties" are visited, see
				// propertiesFileFilter.
				File[] files = file.listFiles(propertiesFileFilter);
				for (File child : files) {
					loadAllProperties(child);
				}
			} else {
				loadProperties(file, true);
			}
		} else {
			System.err.println("File " + file.getName() + " not found.");
		}
	}

	/**
	 * Merges one file into the shared table, with the same reporting and close rules as the
	 * name-based overload.
	 */
	protected static void loadProperties(File file, boolean ignoreNotFound) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			properties.load(is);
		} catch (FileNotFoundException e1) {
			if (!ignoreNotFound) {
				System.err.println("File " + file.getName() + " not found.");
				e1.printStackTrace(System.err);
			}
		} catch (IOException e) {
			System.err.println("Failed to load " + file.getName() + " file in classpath");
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

	/**
	 * Prints every key and value to standard output in Hashtable iteration order, which is not the
	 * order of the files.
	 */
	public static void dump() {
		System.out.println("AppProperties :");
		Iterator keyIterator = properties.keySet().iterator();
		while (keyIterator.hasNext()) {
			Object key = keyIterator.next();
			System.out.println(String.format("** %s=%s", key.toString(), properties.get(key).toString()));
		}
	}

	/**
	 * Maps each supported.locale entry to "Language/Country" display names in the JVM default
	 * locale. For example, "zh-cn" gives key "zh-cn", language Locale("zh") and country "CN",
	 * shown as Chinese/China under an English default. Entries are not trimmed, so "en-us, zh-cn"
	 * yields a key " zh-cn". An entry without "-" throws StringIndexOutOfBoundsException, and an
	 * unset property throws NullPointerException.
	 */
	public static HashMap<String, String> getSupportedLocales() {
		HashMap<String, String> hash = new HashMap<String, String>();
		String[] locales = AppProperties.get(SUPPORTED_LOCALE).split(",");
		for (String locale : locales) {
			String country = locale.substring((locale.indexOf("-") + 1)).toUpperCase();
			Locale language = new Locale(locale.substring(0, locale.indexOf("-")));
			Locale localeCountry = new Locale(locale, country);
			String languageDisplayName = language.getDisplayLanguage();
			String countryDisplayName = localeCountry.getDisplayCountry();
			String combined = languageDisplayName + "/" + countryDisplayName;
			hash.put(locale, combined);
		}
		return hash;
	}

	/**
	 * Maps a bare language to its full configured entry. When two entries share a language, the
	 * later one wins: for "en-us,en-gb", "en" maps to "en-gb". The same no-hyphen and unset
	 * failures apply as in getSupportedLocales.
	 */
	public static HashMap<String, String> loadLocaleCountrymap() {
		HashMap<String, String> loc = new HashMap<String, String>();
		String[] locales = AppProperties.get(SUPPORTED_LOCALE).split(",");
		for (String locale : locales) {
			String language = locale.substring(0, locale.indexOf("-"));
			loc.put(language, locale);
		}
		return loc;
	}

	/**
	 * The whole configured string, hyphen included, becomes the Locale's language field. For
	 * example, the default "en-us" is not split into a language and a country.
	 */
	public static Locale getDefaultLocale() {
		try {
			return new Locale(AppProperties.get(DEFAULT_LANGUAGE, "en-us"));
		} catch (IllegalArgumentException i) {
			AppLogger.debug("Illegal Locale value specified in app.properties");
			return new Locale("en-us");
		}
	}

	/**
	 * Falls back to "UTC" when the key is unset; TimeZone.getTimeZone returns GMT for an ID it
	 * does not recognise rather than failing.
	 */
	public static TimeZone getAppTimeZone() {
		return TimeZone.getTimeZone(AppProperties.get(SERVER_TIMEZONE, "UTC"));
	}

	/**
	 * The configured locales may not be in the exact locale format supported by flash. For ex language "zh-cn"
	 * should be passed to flash as "zh_CN".
	 * This hashmap maps each supported locale to its flash equivalent.
	 * 
	 */

	public static HashMap<String, String> loadFlashLocaleEquivalent() {
		// Trace: "pt-br" becomes key "pt-br" with value "pt_BR", with the language left as written
		// and the country upper-cased.
		HashMap<String, String> loc = new HashMap<String, String>();
		String[] locales = AppProperties.get(SUPPORTED_LOCALE).split(",");
		for (String locale : locales) {
			String country = locale.substring((locale.indexOf("-") + 1)).toUpperCase();
			String language = locale.substring(0, locale.indexOf("-"));
			loc.put(locale, language + "_" + country);

		}
		return loc;
	}

	/**
	 * 
	 * @param parentFolder folder whose files are listed
	 * @return list of files those are all having the extension defined at the property
	 *         report.valid.files.for.download
	 */
	public static File[] getListOfValidFilesForDownloading(File parentFolder) {

		// A missing path or a plain file yields an empty array, not null.
		File[] files = new File[0];
		if (! parentFolder.exists() || !parentFolder.isDirectory()){
			return files;
		}
		// Each extension is trimmed before matching, so "pdf, xlsx" accepts ".pdf" and ".xlsx".
		// Matching is case-sensitive, so ".PDF" is rejected. An unset property splits to one empty
		// entry, which accepts every name ending in ".".
		final List<String> extensions = Arrays.asList(AppProperties.get(AppProperties.REPORT_VALID_FILES_FOR_DOWNLOAD, "").split(","));
		files = parentFolder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				for (String extension : extensions) {
					if (name.endsWith("." + extension.trim())) {
						return true;
					}
				}

				return false;
			}
		});
		return files;
	}
	
	/**
	 * Parses the comma list once. For example, "Host, , Storage" gives {"Host", "Storage"},
	 * because blank entries are skipped after trimming. The set is created lazily, only when the
	 * first non-blank entry is found.
	 */
	private static void populateCategoriesHavingSubCategorySet() {
		String categoryList = get(CATEGORIES_ALLOWING_SUBCATEGORY, "");
		String[] categoryArray = categoryList.split(",");
		for (String category : categoryArray) {
			category = category.trim();
			if(!AppUtil.isEmpty(category)){
				if(categoriesHavingSubCategory == null) {
					categoriesHavingSubCategory = new HashSet<String>();
				}
				categoriesHavingSubCategory.add(category);
			}
		}
	}


	/**
	 * Check whether data from sub categories can be shown for this category. 
	 * @param category Category to be checked whether data of its subcategories can be shown or not
	 * @return false if data of sub categories cannot be shown else true
	 */
	public static boolean isSubCategoryPermitted(String category) {
		// A set left null because no categories were configured means that no category is
		// permitted.
		if(null == categoriesHavingSubCategory) {
			return  false;
		}
		// Exact, case-sensitive match against the trimmed configured names.
		if(categoriesHavingSubCategory.contains(category)) {
			return true;
		}
		return false;
	}

	/**
	 * This API is to know whether the property is set
	 * 
	 * @param propertyName
	 *        name of the property
	 * @return true if property exists else false
	 */
	public static boolean isPropertySet(String propertyName) {
		// True even when the stored value is an empty string, so this answers a different question
		// than get(key) != null combined with a non-empty check.
		return properties.containsKey(propertyName);
	}

}
