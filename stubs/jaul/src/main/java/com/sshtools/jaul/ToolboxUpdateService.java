/*
 * Stand-in for jaul's update service. There is no update server to ask, so it reports the
 * application's update mode and phase and never checks for, downloads or installs an update.
 * Written from its callers in this repository.
 */
package com.sshtools.jaul;

public class ToolboxUpdateService implements UpdateService {

	private final UpdateableAppContext context;

	public ToolboxUpdateService(UpdateableAppContext context, AppRegistry.App app) {
		this.context = context;
		Logging.get().info(String.format(
				"Update service for %s %s: %s updates, phase %s. No update server is configured, so no update is checked for.",
				app.getId(), context.getVersion(), context.isAutomaticUpdates() ? "automatic" : "manual",
				context.getPhase().map(Phase::name).orElse("<none>")));
	}

	@Override
	public UpdateableAppContext getContext() {
		return context;
	}
}
