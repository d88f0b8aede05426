/*
 * Stand-in for jaul's preference based application context: the update mode and phase are kept in
 * the application's preferences, with the given phase and automatic mode as defaults. Written from
 * its callers in this repository. There are no update checks to schedule, so the executor is not
 * kept.
 */
package com.sshtools.jaul;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

public class AutoPreferenceBasedUpdateableAppContext implements UpdateableAppContext {

	static final String AUTOMATIC_UPDATES = "automaticUpdates";
	static final String PHASE = "phase";

	private final Preferences preferences;
	private final Optional<Phase> defaultPhase;
	private final Supplier<String> version;
	private final boolean defaultAutomaticUpdates;

	public AutoPreferenceBasedUpdateableAppContext(Preferences preferences, Optional<Phase> defaultPhase,
			Supplier<String> version, ScheduledExecutorService scheduler, boolean defaultAutomaticUpdates) {
		this.preferences = preferences;
		this.defaultPhase = defaultPhase;
		this.version = version;
		this.defaultAutomaticUpdates = defaultAutomaticUpdates;
	}

	@Override
	public Optional<Phase> getPhase() {
		var phase = preferences.get(PHASE, null);
		return phase == null ? defaultPhase : Optional.of(Phase.valueOf(phase));
	}

	@Override
	public String getVersion() {
		return version.get();
	}

	@Override
	public boolean isAutomaticUpdates() {
		return preferences.getBoolean(AUTOMATIC_UPDATES, defaultAutomaticUpdates);
	}
}
