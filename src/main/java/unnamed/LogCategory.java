/*
 * Each constant's name becomes a log4j logger name in AppLogger.
 */
package unnamed;

public enum LogCategory {
	importer, loader, query, util, uploader, probe, report, downloader, transaction, unknown;
}
