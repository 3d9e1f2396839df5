/*
 * Sends application log calls to log4j, one logger per LogCategory. The level methods filter
 * against a threshold read once from LogProperties. The four-argument log then builds the text,
 * through AppMessages for info, warn, error and fatal, and by String.format for debug and
 * exception. The private log then picks the log4j method. The static block configures log4j before
 * anything is written.
 */
package unnamed;

import com.cs.core.AppProperties;
import com.cs.core.i18n.AppMessages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class AppLogger {
	
	/**
	 * The property value must match a LogLevel name exactly, because valueOf is case-sensitive.
	 * With the default of error, only error, fatal, trace and transaction calls reach log4j.
	 */
	private static final LogLevel level = LogLevel.valueOf(LogProperties.get(LogProperties.logLevelKey, "error"));
	
	/**
	 * Both flags stay false until the static block reads enable.query.output.log and
	 * enable.import.log.
	 */
	public static boolean queryOutputLogEnabled = false;
	public static boolean importLogEnabled = false;
	
	static {
		// Runs on first use of the class; level is already set here because static initializers
		// run in textual order.
		DOMConfigurator.configure(AppProperties.get("log4j.config.file"));
		queryOutputLogEnabled = AppProperties.getBoolean("enable.query.output.log", false);
		importLogEnabled = AppProperties.getBoolean("enable.import.log", false); 
	}
	
	private static void log(LogMessage message, LogLevel logLevel) {
		// The logger name is the category's enum name, e.g. transaction for
		// LogCategory.transaction.
		Logger logger = Logger.getLogger(message.getCategory().toString());
		switch (logLevel) {
			case debug:
				logger.debug(message.getMessage());
				break;
			case info:
				logger.info(message.getMessage());
				break;
			case warn:
				logger.warn(message.getMessage());
				break;
			case error:
				logger.error(message.getMessage());
				break;
			case fatal:
				logger.fatal(message.getMessage());
				break;
			// exception has no log4j level of its own, so it is written as error.
			case exception:
				logger.error(message.getMessage());
				break;
		}
	}
	
	public static void log(LogLevel logLevel, String messageKey, Object... args) {
		log(LogCategory.unknown, logLevel, messageKey, args);
	}
	
	public static void log(LogCategory category, LogLevel logLevel, String messageKey, Object... args) {
		String message = "";
		String lang = "en-us";
		try {
			// Only these four levels resolve messageKey through AppMessages, always in the en-us
			// locale; debug and exception use it as the text itself.
			if(logLevel == LogLevel.error || logLevel == LogLevel.warn || logLevel == LogLevel.fatal || logLevel == LogLevel.info) {
				message = AppMessages.getMessageInternal(new Locale(lang), true, messageKey, args); 
			} else if (args.length > 0) {
				// With no args the key is used verbatim, so percent signs in it are never parsed;
				// trace relies on this for stack traces.
				message = String.format(messageKey, args);
			} else { 
				 message = messageKey;
			}
			log(new LogMessage(category, message), logLevel);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Has no AppMessages lookup and no threshold check, so transaction lines are written at any
	 * configured level.
	 */
	private static void logFormatted(LogCategory category, LogLevel logLevel, String messageKey, Object... args) {
		String message = "";		
			
		try {
			if (args.length > 0) {
				message = String.format(messageKey, args);
			} else {
				message = messageKey;
			}

			log(new LogMessage(category, message), logLevel);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void debug(String messageKey, Object... args) {
		// Equality, not <=, so debug output appears only when the configured level is exactly
		// debug.
		if (AppLogger.level.compareTo(LogLevel.debug) == 0) { 
			log(LogLevel.debug, messageKey, args);
		}
	}
	
	public static void info(String messageKey, Object... args) {
		// Passes when the level is debug or info; the warn check below likewise also allows warn.
		if (AppLogger.level.compareTo(LogLevel.info) <= 0) {
			log(LogLevel.info, messageKey, args);
		}
	}
	
	public static void warn(String messageKey, Object... args) {
		if (AppLogger.level.compareTo(LogLevel.warn) <= 0) {
			log(LogLevel.warn, messageKey, args);
		}
	}
	
	public static void error(String messageKey, Object... args) {
		log(LogLevel.error, messageKey, args);
	}
	
	public static void fatal(String messageKey, Object... args) {
		log(LogLevel.fatal, messageKey, args);
	}
	
	/**
	 * Writes two entries: the formatted message, then the stack trace, passed without args so it
	 * is not formatted.
	 */
	public static void trace(Throwable e, String messageKey, Object... args) {
		log(LogLevel.exception, messageKey, args);
		log(LogLevel.exception, getStackTrace(e));
	}
	
	public static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}
	
	public static void debug(LogCategory category, String messageKey, Object... args) {
		if (AppLogger.level.compareTo(LogLevel.debug) == 0) { 
			log(category, LogLevel.debug, messageKey, args);
		}
	}
	
	public static void info(LogCategory category, String messageKey, Object... args) {
		if (AppLogger.level.compareTo(LogLevel.info) <= 0) {
			log(category, LogLevel.info, messageKey, args);
		}
	}
	
	public static void warn(LogCategory category, String messageKey, Object... args) {
		if (AppLogger.level.compareTo(LogLevel.warn) <= 0) {
			log(category, LogLevel.warn, messageKey, args);
		}
	}
	
	public static void error(LogCategory category, String messageKey, Object... args) {
		log(category, LogLevel.error, messageKey, args);
	}
	
	public static void fatal(LogCategory category, String messageKey, Object... args) {
		log(category, LogLevel.fatal, messageKey, args);
	}
	
	public static void trace(Throwable e, LogCategory category, String messageKey, Object... args) {
		log(category, LogLevel.exception, messageKey, args);
		log(category, LogLevel.exception, getStackTrace(e));
	}
	
	public static void log(String messageKey, Object... args) {
		// Recognized keys longer than six characters take their level from the fifth character
		// (index 4): I, W, E or F. Any other key, and plain text, goes to debug and is dropped
		// unless the level is debug.
		if (messageKey.length() > 6 && AppMessages.isMessageKey(messageKey) ) {
			char messageType = messageKey.charAt(4);
			switch (messageType) {
			case 'I':
				info(messageKey, args);
				break;
			case 'W':
				warn(messageKey, args);
				break;
			case 'E':
				error(messageKey, args);
				break;
			case 'F':
				fatal(messageKey, args);
				break;
			default:
				debug(messageKey, args);
				break;
			}
		} else {
			debug(messageKey, args);
		}
	}
	
	public static void log(LogCategory category, String messageKey, Object... args) {
		if (messageKey.length() > 6 && AppMessages.isMessageKey(messageKey) ) {
			char messageType = messageKey.charAt(4);
			switch (messageType) {
			case 'I':
				info(category, messageKey, args);
				break;
			case 'W':
				warn(category, messageKey, args);
				break;
			case 'E':
				error(category, messageKey, args);
				break;
			case 'F':
				fatal(category, messageKey, args);
				break;
			default:
				debug(category, messageKey, args);
				break;
			}
		} else {
			debug(category, messageKey, args);
		}
	}
	
	public static void logTransactionPhase(ComponentType component, TransactionPhase phase, 
			String networkId, String details, Object... args) {
		// E.g. QUERY_PROCESSOR, BEGIN, id n1 and details done give "[Query Processor] [Begin]
		// [n1]:done". An id that AppUtil.isEmpty reports empty leaves the brackets blank. With
		// args, this whole line becomes the format string.
		String message = String.format("[%s] [%s] [%s]:%s", 
				component.getLabel(), phase.getLabel(), AppUtil.isEmpty(networkId) ? "" : networkId, details);
		logFormatted(LogCategory.transaction, LogLevel.info, message, args);
	}
	
	public static void logTransactionStatus(ComponentType component, TransactionStatus status, 
			String networkId, String details, Object... args) {
		// Always reports the End phase, plus a field such as [Status=Failed] before the details.
		String message = String.format("[%s] [%s] [%s] [%s=%s]:%s", 
				component.getLabel(), TransactionPhase.END.getLabel(), AppUtil.isEmpty(networkId) 
				? "" : networkId, TransactionPhase.STATUS.getLabel(), status.getLabel(), details);
		logFormatted(LogCategory.transaction, LogLevel.info, message, args);
	}
	
}
