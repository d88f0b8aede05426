/*
 * Stand-in for jadbus's bus addresses: where the system and session buses of the jadbus daemon
 * listen. Here those are the usual D-Bus locations, overridden by the standard environment
 * variables. Written from its callers in this repository.
 */
package com.sshtools.jadbus.lib;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class JadbusAddress {

	private JadbusAddress() {
	}

	public static String systemBus() {
		var env = System.getenv("DBUS_SYSTEM_BUS_ADDRESS");
		return env == null || env.isBlank() ? "unix:path=/var/run/dbus/system_bus_socket" : env;
	}

	/**
	 * @param ignoreEnvironment when false, DBUS_SESSION_BUS_ADDRESS is used if it is set
	 */
	public static String sessionBus(boolean ignoreEnvironment) {
		var env = System.getenv("DBUS_SESSION_BUS_ADDRESS");
		if (!ignoreEnvironment && env != null && !env.isBlank())
			return env;
		var runtime = System.getenv("XDG_RUNTIME_DIR");
		if (runtime == null || runtime.isBlank() || !Files.isDirectory(Paths.get(runtime)))
			runtime = System.getProperty("user.home") + "/.jadbus";
		return "unix:path=" + runtime + "/bus";
	}
}
