/*
 * Configures java.util.logging for the whole process each time init is called. It sets a default
 * line format unless one is already present, replaces every root handler with one file or console
 * handler at the chosen level, and points the SSH library's default logging context at an SLF4J
 * adapter.
 */
package com.elvevik.nodal.agent.lib;

import com.sshtools.common.logger.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

/**
 * Sets up logging (SLF4J over java.util.logging): the level, and a file or, when none is given,
 * the console. The SSH library's own logging is routed through SLF4J too.
 */
public final class Logging {

	/**
	 * Each constant carries the java.util.logging level it maps to, and init reads it for both the
	 * handler and the root logger.
	 */
	public enum Level {
		TRACE(java.util.logging.Level.FINEST), DEBUG(java.util.logging.Level.FINE), INFO(java.util.logging.Level.INFO),
		WARN(java.util.logging.Level.WARNING), ERROR(java.util.logging.Level.SEVERE);

		private final java.util.logging.Level julLevel;

		Level(java.util.logging.Level julLevel) {
			this.julLevel = julLevel;
		}
	}

	private Logging() {
	}

	public static void init(Optional<Level> level, Optional<Path> file) {
		// A format already given as a system property is kept.
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$-7s %3$s - %5$s%6$s%n");
		var julLevel = level.orElse(Level.INFO).julLevel;
		var root = java.util.logging.Logger.getLogger("");
		// A second init call replaces the output rather than adding to it.
		for (var h : root.getHandlers())
			root.removeHandler(h);
		Handler handler;
		try {
			// Opening the file in append mode keeps earlier log text across restarts.
			handler = file.isPresent() ? new FileHandler(file.get().toString(), true) : new ConsoleHandler();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(julLevel);
		root.addHandler(handler);
		// Both the logger and its handler get the level, because a record is dropped if either one
		// rejects it.
		root.setLevel(julLevel);
		Log.setDefaultContext(new MaverickToSLF4JAdapter());
	}
}
