/* Stand-in (VPN driver library): what the platform layer needs from the program that uses it. */
package com.elvevik.nodal.core.lib;

import com.sshtools.liftlib.commands.SystemCommands;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public interface SystemContext {

	void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> environment);

	void alert(String message, Object... args);

	SystemConfiguration configuration();

	ScheduledExecutorService queue();

	SystemCommands commands();

	NativeComponents nativeComponents();

	/** The program's own stored configuration, where it has one. */
	default Object persistentConfiguration() {
		throw new UnsupportedOperationException("This context has no persistent configuration.");
	}
}
