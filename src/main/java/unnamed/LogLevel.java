/*
 * Declaration order sets AppLogger thresholds; exception is written as error.
 */
package unnamed;

public enum LogLevel {
	debug, info, warn, error, fatal, exception
}
