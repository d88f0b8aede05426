/* Stand-in (VPN driver library): settings of the VPN platform layer. */
package com.elvevik.nodal.core.lib;

import java.time.Duration;
import java.util.Optional;

public interface SystemConfiguration {

	Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
	Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(180);
	Duration SERVICE_WAIT_TIMEOUT = Duration.ofSeconds(2);

	/** Every setting at its default. */
	static SystemConfiguration defaultConfiguration() {
		return new SystemConfiguration() {
		};
	}

	default Optional<Duration> connectTimeout() {
		return Optional.of(CONNECT_TIMEOUT);
	}

	default Optional<Integer> defaultMTU() {
		return Optional.empty();
	}

	default Optional<String> dnsIntegrationMethod() {
		return Optional.empty();
	}

	default Duration handshakeTimeout() {
		return HANDSHAKE_TIMEOUT;
	}

	default boolean ignoreLocalRoutes() {
		return true;
	}

	default Duration serviceWait() {
		return SERVICE_WAIT_TIMEOUT;
	}
}
