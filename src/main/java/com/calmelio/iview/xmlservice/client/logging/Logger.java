package com.calmelio.iview.xmlservice.client.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logging facade writing to the console, log4j or both; each level check compares enum
 * ordinals.
 */
public class Logger {
	/**
	 * The Log Levels of Logger.
	 */
	public enum LogLEVEL {
		/**
		 * Declaration order is the severity order, because every level check compares ordinals.
		 */
		DEBUG, INFO, WARN, ERROR, FATAL
	}

	/**
	 * The member variable determines if write log to console, only for debugging purpose.
	 */
	private static boolean consoleEnabled = true;
	/**
	 * The member variable determines if write log to Log4j.
	 */
	private static boolean log4jEnabled = false;

	/**
	 * The member variable determines the log level显示几级
	 */
	private static LogLEVEL logLevel = LogLEVEL.DEBUG;

	/**
	 * get the format time string for console.
	 * 
	 * @return the format time string for console.
	 */
	private static String getTimestamp() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and these
		// methods are static.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss.SSS");
		return dateFormat.format(date);
	}

	/**
	 * set the log level of Logger.
	 * 
	 * @param logLevel
	 *            : the log level to set.
	 */
	public static void setLogLevel(LogLEVEL logLevel) {
		Logger.logLevel = logLevel;
	}

	/**
	 * Get the current log level setted.
	 * 
	 * @return the current log level setted.
	 */
	public static LogLEVEL getLogLevel() {
		return logLevel;
	}

	/**
	 * determine if logging to Log4j
	 * 
	 * @param onoff
	 */
	public static void enableLog4j(boolean onoff) {
		log4jEnabled = onoff;
	}

	/**
	 * determine if logging to console
	 * 
	 * @param onoff
	 */
	public static void enableConsole(boolean onoff) {
		consoleEnabled = onoff;
	}

	/**
	 * determine the console is enable.
	 * 
	 * @return the console is enable
	 */
	public static boolean isConsoleEnabled() {
		return consoleEnabled;
	}

	/**
	 * determine the log4j is enable.
	 * 
	 * @return the log4j is enable
	 */
	public static boolean isLog4jEnabled() {
		return log4jEnabled;
	}

	/**
	 * Get the current logging information is enable or not.
	 * 
	 * @return true: the information is enable.
	 */
	public static boolean isDebugEnabled() {
		// DEBUG has ordinal 0, so this is true only when the level is exactly DEBUG.
		return logLevel.ordinal() <= LogLEVEL.DEBUG.ordinal();
	}

	/**
	 * Get the current logging information is enable or not.
	 * 
	 * @return true: the information is enable.
	 */
	public static boolean isInfoEnabled() {
		return logLevel.ordinal() <= LogLEVEL.INFO.ordinal();
	}

	/* Add the caller's file name and method name to each log line. */
	private static boolean inferCaller = true;

	private static String getCurrentThreadInfo() {
		StackTraceElement frame = null;
		if (inferCaller) {
			Throwable throwable = new Throwable();
			// Depth 3 skips this method, the format method and the public log method, so the frame
			// is the caller's.
			frame = throwable.getStackTrace()[3];
		} else {
			StackTraceElement[] stackTrace = Thread.currentThread()
					.getStackTrace();
			// Index 4 also skips getStackTrace itself, landing on the same caller frame as the
			// other branch.
			frame = stackTrace[4];
		}

		if (frame != null) {
			return frame.getFileName() + " " + frame.getMethodName();
		}

		return "";
	}

	private static void println(String log) {
		System.out.println(log);
	}

	private static org.apache.log4j.Logger getLogger() {
		return org.apache.log4j.Logger.getLogger(Logger.class);
	}

	public static void debug(String message) {

		// Messages below the configured level return here before any timestamp or stack lookup is
		// done.
		if (logLevel.ordinal() > LogLEVEL.DEBUG.ordinal()) {
			return;
		}

		if (consoleEnabled) {
			println(formatConsole(message, "[DEBUG]"));
		}

		if (log4jEnabled) {
			getLogger().debug(formatLog4j(message));
		}
	}

	public static void info(String message) {
		if (logLevel.ordinal() > LogLEVEL.INFO.ordinal()) {
			return;
		}

		if (consoleEnabled) {
			println(formatConsole(message, "[INFO] "));
		}

		if (log4jEnabled) {
			getLogger().info(formatLog4j(message));
		}

	}

	public static void warn(String message) {
		if (logLevel.ordinal() > LogLEVEL.WARN.ordinal()) {
			return;
		}
		if (consoleEnabled) {
			println(formatConsole(message, "[WARN] "));
		}
		if (log4jEnabled) {
			getLogger().warn(message);
		}
	}

	public static void warn(Exception e) {
		if (logLevel.ordinal() > LogLEVEL.WARN.ordinal()) {
			return;
		}

		if (consoleEnabled) {
			println(formatConsole(e.getMessage(), "[WARN] "));
			// The stack trace goes to standard error, apart from the message line on standard
			// output.
			e.printStackTrace();
		}

		if (log4jEnabled) {
			// log4j gets a null message with the exception attached, so its appender prints the
			// trace.
			getLogger().warn(null, e);
		}
	}

	public static void error(String message) {
		if (logLevel.ordinal() > LogLEVEL.ERROR.ordinal()) {
			return;
		}
		if (consoleEnabled) {
			println(formatConsole(message, "[ERROR]"));
		}

		if (log4jEnabled) {
			getLogger().error(formatLog4j(message));
		}
	}

	public static void error(Exception e) {
		if (logLevel.ordinal() > LogLEVEL.ERROR.ordinal()) {
			return;
		}

		if (consoleEnabled) {
			println(formatConsole(e.getMessage(), "[ERROR]"));
			e.printStackTrace();
		}

		if (log4jEnabled) {
			getLogger().error(null, e);
		}
	}

	public static void fatal(String message) {
		// FATAL is the last ordinal, so this check never returns early.
		if (logLevel.ordinal() > LogLEVEL.FATAL.ordinal()) {
			return;
		}
		if (consoleEnabled) {
			println(formatConsole(message, "[FATAL]"));
		}

		if (log4jEnabled) {
			getLogger().fatal(formatLog4j(message));
		}
	}

	private static String formatLog4j(String message) {
		return getCurrentThreadInfo() + ": " + message;
	}

	private static String formatConsole(String inMessage, String inMessageSymbol) {
		return "[" + getTimestamp() + "]" + inMessageSymbol + " "
				+ getCurrentThreadInfo() + ": " + inMessage;
	}
}
