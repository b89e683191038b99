package com.veldatro.android.lib.utils;

/**
 * Logging front for android.util.Log: plain messages by tag or by a named source, formatted
 * messages by source and method, and timed messages.
 */
public class Log {

	public interface LogSource {

		String getLogSourceName();
	}

	public static void verbose(LogSource source, String msg) {

		android.util.Log.v(source.getLogSourceName(), msg);
	}

	public static void debug(String tag, String msg) {

		android.util.Log.d(tag, msg);
	}

	public static void debug(LogSource source, String msg) {

		debug(source.getLogSourceName(), msg);
	}

	public static void info(String tag, String msg) {

		android.util.Log.i(tag, msg);
	}

	public static void info(LogSource source, String msg) {

		info(source.getLogSourceName(), msg);
	}

	public static void error(String tag, String msg) {

		android.util.Log.e(tag, msg);
	}

	public static void warn(String source, String method, String format, Object... args) {

		android.util.Log.w(source, method + ": " + String.format(format, args));
	}

	public static void error(String source, String method, String format, Object... args) {

		error(source, method + ": " + String.format(format, args));
	}

	/**
	 * Never throws: the start time for stopTimerSafe.
	 */
	public static long startTimerSafe() {

		return System.currentTimeMillis();
	}

	/**
	 * Logs the message with the milliseconds since start; a bad format is logged, not thrown.
	 */
	public static void stopTimerSafe(long start, String source, String method, String format, Object... args) {

		try {
			debug(source, method + ": " + String.format(format, args) + " (" + (System.currentTimeMillis() - start) + "ms)");
		} catch (RuntimeException e) {
			error(source, method + ": " + e);
		}
	}
}
