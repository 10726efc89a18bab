package com.evdelix.orderlycalls.base;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A Logger that starts every message with the prefix of its Service, e.g.
 * "ExampleService:example: ". Its parent is the Logger of the same name, so
 * the levels and handlers set for that name and its parents apply to it.
 */
public class ServiceLogger extends Logger {
	String prefix = "";

	protected ServiceLogger(String name) {
		super(name, null);
	}

	/**
	 * Returns a new ServiceLogger on every call, so each Service keeps its own prefix.
	 * @param name The name of the Logger to log below.
	 * @return A new ServiceLogger.
	 */
	public static Logger getLogger(String name) {
		ServiceLogger logger = new ServiceLogger(name);
		logger.setParent(Logger.getLogger(name));
		return logger;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void log(LogRecord record) {
		// Find the caller now, while this class is not yet between the Logger frames.
		record.getSourceClassName();
		record.setMessage(prefix + ": " + record.getMessage());
		super.log(record);
	}
}
