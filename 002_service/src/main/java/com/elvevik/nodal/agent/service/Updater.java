/*
 * Connects the jaul update library to the service. A static initializer routes the library's log
 * output into slf4j. The constructor builds an update context from the registered app's
 * preferences, the stable phase and the current app version, then creates a ToolboxUpdateService
 * from it. The updater factory turns any failure during construction into an empty Optional, so
 * callers run without updates instead of failing.
 */
package com.elvevik.nodal.agent.service;

import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.AutoPreferenceBasedUpdateableAppContext;
import com.sshtools.jaul.Logging;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.ToolboxUpdateService;
import com.sshtools.jaul.UpdateService;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {

	/**
	 * The logger is named after NodalService, so update messages appear under the service's logger
	 * name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(NodalService.class);

	static {
		// Runs once when the class is initialised, before any Updater exists, and replaces the
		// library's logger for the whole process.
		Logging.setLogger(new Logging.Logger() {

			@Override
			public void info(String msg) {
				LOG.info(msg);
			}

			@Override
			public void debug(String msg) {
				LOG.debug(msg);
			}

			@Override
			public void warning(String msg) {
				LOG.warn(msg);
			}

			@Override
			public void error(String msg) {
				LOG.error(msg);
			}

			@Override
			public boolean isDebug() {
				return LOG.isDebugEnabled();
			}
		});
	}

	public static Optional<Updater> updater(boolean debug, boolean unattended, ScheduledExecutorService executor) {
		try {
			return Optional.of(new Updater(executor, debug, unattended));
		} catch (Exception e) {
			// The full stack trace is logged only when debug logging is on; otherwise just the
			// message is logged.
			if (LOG.isDebugEnabled())
				LOG.error("Failed to initialise update system. This app must be updated manually.", e);
			else
				LOG.error("Failed to initialise update system. This app must be updated manually. {}", e.getMessage());
		}
		return Optional.empty();
	}

	private final UpdateService service;

	public Updater(ScheduledExecutorService sched, boolean debug, boolean unattended) {
		// The app definition is looked up by the NodalService class; if the lookup throws,
		// updater() returns an empty Optional.
		var appDef = AppRegistry.get().get(NodalService.class);
		var ctx = new AutoPreferenceBasedUpdateableAppContext(appDef.getAppPreferences(), Optional.of(Phase.STABLE),
				() -> NodalService.getAppVersion(), sched, true);
		service = new ToolboxUpdateService(ctx, appDef);
		LOG.info("Updates: {}", ctx.isAutomaticUpdates() ? "Automatic" : "Manual");
	}

	public UpdateService getService() {
		return service;
	}

}
