/*
 * Wraps java.util.logging loggers and caches one MLog per key in a static map, so repeated
 * getLogger calls for a key share one instance. The instance methods forward to the Logger at
 * fine, info, warning and severe levels. Of the static shortcuts, only e and w reach a logger,
 * through getLogger.
 */
package com.velrelor.mazec.util;

import java.util.HashMap;
import java.util.logging.Logger;

public class MLog {
	/**
	 * Keyed by logger name; entries are added on first use and never removed.
	 */
	private static HashMap<String, MLog> loggers = new HashMap<String, MLog>();

	public static boolean INFO = false;

	private Logger logger = null;


	public static MLog getLogger(String key) {
		final MLog logger;

		if (loggers.containsKey(key)) {
			logger = loggers.get(key);
		} else {
			logger = new MLog(key);
			loggers.put(key, logger);
		}

		return logger;
	}

	public MLog(String key) {
		this(Logger.getLogger(key));
	}

	public MLog(Logger logger) {
		this.logger = logger;
	}

	// Static debug output is disabled.
	public static void d(String key, String msg) {
	}

	/**
	 * fine sits below java.util.logging's default INFO threshold, so these messages are dropped
	 * unless logging is configured lower.
	 */
	public void d(String msg) {
		logger.fine(msg);
	}

	// Static info output is disabled.
	public static void i(String key, String msg) {
	}

	public void i(String msg) {
		logger.info(msg);
	}

	public static void e(String key, String msg) {
		MLog.getLogger(key).e(msg);
	}

	public void e(String msg) {
		logger.severe(msg);
	}

	public static void w(String key, String msg) {
		MLog.getLogger(key).w(msg);
	}

	public void w(String msg) {
		logger.warning(msg);
	}

	// Static verbose output is disabled.
	public static void v(String key, String msg) {
	}

	/**
	 * Verbose messages go out at info level, the same level as i.
	 */
	public void v(String msg) {
		logger.info(msg);
	}

}
