package edu.ucla.cs.db.prism.backend.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets up log4j for the mains: a console appender on the root logger when none is configured yet,
 * and the level of the given logger (INFO by default).
 */
public class Log4JHelper {

	public static void log4JSetup(Logger logger) {
		log4JSetup(logger, Level.INFO);
	}

	public static void log4JSetup(Logger logger, Level level) {
		// Configures only when the root logger has no appender, so repeated calls do not add extra
		// console appenders that would print every line twice.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		logger.setLevel(level);
	}
}
