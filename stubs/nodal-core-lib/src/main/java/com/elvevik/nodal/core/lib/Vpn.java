/*
 * Stand-in (VPN driver library): one VPN interface of a platform: opened with its configuration,
 * then reached through its adapter, and closed.
 */
package com.elvevik.nodal.core.lib;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

public final class Vpn implements Closeable {

	/** WireGuard's usual port, where port allocation starts. */
	public static final int DEFAULT_PORT = 51820;

	public final static class Builder {
		private PlatformService<?> platformService;
		private Optional<String> interfaceName = Optional.empty();
		private VpnConfiguration configuration;

		public Builder withPlatformService(PlatformService<?> platformService) {
			this.platformService = platformService;
			return this;
		}

		/** The platform service does the work, so the context is not kept. */
		public Builder withSystemContext(SystemContext context) {
			return this;
		}

		public Builder withInterfaceName(String interfaceName) {
			this.interfaceName = Optional.ofNullable(interfaceName);
			return this;
		}

		public Builder withVpnConfiguration(VpnConfiguration configuration) {
			this.configuration = configuration;
			return this;
		}

		public Vpn build() {
			if (platformService == null || configuration == null || interfaceName.isEmpty())
				throw new IllegalStateException("A platform service, interface name and configuration are required.");
			return new Vpn(this);
		}
	}

	private final PlatformService<?> platformService;
	private final Optional<String> interfaceName;
	private final VpnConfiguration configuration;
	private VpnAdapter adapter;

	private Vpn(Builder bldr) {
		platformService = bldr.platformService;
		interfaceName = bldr.interfaceName;
		configuration = bldr.configuration;
	}

	public Optional<String> interfaceName() {
		return interfaceName;
	}

	public synchronized void open() throws IOException {
		if (adapter != null)
			throw new IllegalStateException(interfaceName.get() + " is already open.");
		adapter = platformService.start(interfaceName.get(), configuration);
	}

	@Override
	public synchronized void close() throws IOException {
		if (adapter == null)
			throw new IllegalStateException(interfaceName.get() + " is not open.");
		try {
			platformService.stop(adapter.address().nativeName());
		} finally {
			adapter = null;
		}
	}

	public synchronized boolean started() {
		return adapter != null;
	}

	public synchronized VpnAdapter adapter() {
		if (adapter == null)
			throw new IllegalStateException(interfaceName.get() + " is not open.");
		return adapter;
	}

	/** The configuration it was opened with, with the peers the interface has now. */
	public VpnConfiguration configuration() {
		if (!started())
			return configuration;
		return new VpnConfiguration.Builder().fromConfiguration(configuration)
				.withPeers(adapter().configuration().peers()).build();
	}

	public VpnInterfaceInformation information() throws IOException {
		return adapter().information();
	}
}
