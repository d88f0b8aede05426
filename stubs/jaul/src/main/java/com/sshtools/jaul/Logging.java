/*
 * Stand-in for jaul's logging hook: the application hands in a logger, the library logs through
 * it. Written from its callers in this repository.
 */
package com.sshtools.jaul;

public final class Logging {

	public interface Logger {
		void info(String msg);

		void debug(String msg);

		void warning(String msg);

		void error(String msg);

		boolean isDebug();
	}

	private static Logger logger = new Logger() {
		@Override
		public void info(String msg) {
		}

		@Override
		public void debug(String msg) {
		}

		@Override
		public void warning(String msg) {
		}

		@Override
		public void error(String msg) {
		}

		@Override
		public boolean isDebug() {
			return false;
		}
	};

	private Logging() {
	}

	public static void setLogger(Logger logger) {
		Logging.logger = logger;
	}

	static Logger get() {
		return logger;
	}
}
