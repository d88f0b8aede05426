/*
 * Routes the Maverick SSH library's root logging into an SLF4J logger named Maverick. Each method
 * maps the library's Level to the matching SLF4J call and treats unmatched levels as debug. File
 * and console output are not supported, and the lifecycle hooks do nothing.
 */
package com.elvevik.nodal.agent.lib;

import com.sshtools.common.logger.Log.Level;
import com.sshtools.common.logger.RootLoggerContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MaverickToSLF4JAdapter implements RootLoggerContext {

	private Logger log;

	MaverickToSLF4JAdapter() {
		log = LoggerFactory.getLogger("Maverick");
	}

	/**
	 * Logs the message unformatted at the mapped level.
	 */
	public void raw(Level level, String msg) {
		switch (level) {
		case DEBUG:
			log.debug(msg);
			break;
		case INFO:
			log.info(msg);
			break;
		case ERROR:
			log.error(msg);
			break;
		case TRACE:
			log.trace(msg);
			break;
		case WARN:
			log.warn(msg);
			break;
		default:
			log.debug(msg);
			break;
		}
	}

	/**
	 * Emits an empty line at the finest enabled level, so a blank line appears whenever any level
	 * is on.
	 */
	public void newline() {
		if (log.isTraceEnabled())
			log.trace("");
		else if (log.isDebugEnabled())
			log.debug("");
		else if (log.isInfoEnabled())
			log.info("");
		else if (log.isWarnEnabled())
			log.warn("");
		else if (log.isErrorEnabled())
			log.error("");
	}

	/**
	 * With no throwable, the args fill the message placeholders; with a throwable and no args, it
	 * is passed as the cause. With both, the formatted message is logged first and the throwable
	 * follows as a separate "Error." entry, so neither the args nor the stack trace is lost.
	 */
	public void log(Level level, String msg, Throwable e, Object... args) {
		try {
			switch (level) {
			case DEBUG:
				if (e == null)
					log.debug(msg, args);
				else if (args == null || args.length == 0) {
					log.debug(msg, e);
				} else {
					log.debug(msg, args);
					log.debug("Error.", e);
				}
				break;
			case INFO:
				if (e == null)
					log.info(msg, args);
				else if (args == null || args.length == 0) {
					log.info(msg, e);
				} else {
					log.info(msg, args);
					log.info("Error.", e);
				}
				break;
			case ERROR:
				if (e == null)
					log.error(msg, args);
				else if (args == null || args.length == 0) {
					log.error(msg, e);
				} else {
					log.error(msg, args);
					log.error("Error.", e);
				}
				break;
			case TRACE:
				if (e == null)
					log.trace(msg, args);
				else if (args == null || args.length == 0) {
					log.trace(msg, e);
				} else {
					log.trace(msg, args);
					log.trace("Error.", e);
				}
				break;
			case WARN:
				if (e == null)
					log.warn(msg, args);
				else if (args == null || args.length == 0) {
					log.warn(msg, e);
				} else {
					log.warn(msg, args);
					log.warn("Error.", e);
				}
				break;
			default:
				if (e == null)
					log.debug(msg, args);
				else if (args == null || args.length == 0) {
					log.debug(msg, e);
				} else {
					log.debug(msg, args);
					log.debug("Error.", e);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates to the File overload, which throws UnsupportedOperationException.
	 */
	public void enableFile(Level level, String logFile) {
		enableFile(level, new File(logFile));
	}

	public synchronized void enableFile(Level level, File logFile) {
		throw new UnsupportedOperationException();
	}

	public synchronized void enableFile(Level level, File logFile, int maxFiles, long maxSize) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Lets callers skip building messages for levels that SLF4J would drop.
	 */
	public boolean isLogging(Level level) {
		switch (level) {
		case DEBUG:
			return log.isDebugEnabled();
		case INFO:
			return log.isInfoEnabled();
		case ERROR:
			return log.isErrorEnabled();
		case TRACE:
			return log.isTraceEnabled();
		case WARN:
			return log.isWarnEnabled();
		default:
			return log.isDebugEnabled();
		}
	}

	public void close() {
	}

	@Override
	public void enableConsole(Level level) {
		throw new UnsupportedOperationException();

	}

	/**
	 * Returns the caller's default for every key, so no property overrides the library's defaults.
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		return defaultValue;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void reset() {
	}
}
