/*
 * Names the parts of the application that write transaction log lines.
 * AppLogger.logTransactionPhase and logTransactionStatus print each label, not the constant name,
 * in the first bracketed field, so changing a label changes those lines.
 */
package unnamed;

public enum ComponentType {
	APP_INIT("App Init"), 
	CONF_DATA_IMPORT("Conf Data Import"), 
	CONF_DATA_LOADER("Conf Data Loader"), 
	PERF_DATA_IMPORT("Perf Data Import"), 
	PERF_DATA_LOADER("Perf Data Loader"), 
	QUERY_PROCESSOR("Query Processor"), 
	GLOBAL_SCHEDULER("Global Scheduler"),
	REPORT_SCHEDULER("Report Scheduler"), 
	SCHEDULED_REPORT_INSTANCE_CREATOR("Scheduled Report Instance Creator"),
	RUN_ON_PRIORITY_REPORT_SCHEDULER("Run On Priority Report Scheduler"), 
	REPORT_RUNNER("Report Runner"), 
	DATA_DOWNLOADER("Data Downloader"), 
	QUERY_SERVICE("Query Service"),
	REPORT_SERVICE("Report Service"),
	UI_SERVICE("UI Service"),
	APP_UPGRADE("App Upgrade"),
	UPLOADER("Uploader"),
	PROBE_FILE_MONITOR("Probe File Monitor"),
	PROBE_CONF_DATA_COLLECTION("Probe Configuration Data Collection"),
	PROBE_PERF_DATA_COLLECTION("Probe Performance Data Collection"),
	ALERTS_NOTIFICATION("Alerts Notification"),
	CLI_SERVICE("CLI Service"),
	DATA_EXPORTER("Data Exporter");
	
	private String label;
	
	private ComponentType(String label) {
		this.label = label;
	}

	/**
	 * Returns the logged text, e.g. PROBE_CONF_DATA_COLLECTION gives Probe Configuration Data
	 * Collection.
	 */
	public String getLabel() {
		return label;
	}
}
