/*
 * Stand-in for the INI library's file monitor: checks the watched configuration files once a
 * second on the given executor, so that outside edits reach the document's value listeners.
 */
package com.sshtools.jini.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Monitor {

	private final ScheduledExecutorService executor;

	public Monitor(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	void watch(Runnable check) {
		executor.scheduleWithFixedDelay(check, 1, 1, TimeUnit.SECONDS);
	}
}
