/*
 * Stand-in for jaul's updateable application context: what an update service needs to know of
 * the application. Written from its callers in this repository.
 */
package com.sshtools.jaul;

import java.util.Optional;

public interface UpdateableAppContext {

	Optional<Phase> getPhase();

	String getVersion();

	boolean isAutomaticUpdates();
}
