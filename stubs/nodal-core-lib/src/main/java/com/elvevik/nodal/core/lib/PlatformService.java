/*
 * Stand-in (VPN driver library): the operating system's network layer as the VPN code sees it:
 * addresses and interfaces, WireGuard adapters, the default gateway, IP forwarding and DNS.
 */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

public interface PlatformService<ADDR extends VpnAddress> {

	/** The default route: through an interface (native name) to a gateway address. */
	public record Gateway(String nativeIface, String address) {
	}

	static PlatformService<? extends VpnAddress> create(SystemContext context) {
		return create(PlatformService.class.getClassLoader(), context);
	}

	static PlatformService<? extends VpnAddress> create(ClassLoader classLoader, SystemContext context) {
		var loader = PlatformService.class.getModule().isNamed() ? ServiceLoader.load(PlatformServiceFactory.class)
				: ServiceLoader.load(PlatformServiceFactory.class, classLoader);
		return loader.findFirst().orElseThrow(() -> new IllegalStateException("No platform service for this system."))
				.createPlatformService(context);
	}

	boolean adapterExists(String nativeName);

	boolean addressExists(String nativeName);

	List<VpnAdapter> adapters();

	List<ADDR> addresses();

	Optional<NetworkInterfaceInfo<?>> getBestLocalNic();

	List<NetworkInterfaceInfo<?>> getBestLocalNics();

	Optional<Gateway> defaultGateway();

	void defaultGateway(Optional<Gateway> gateway);

	boolean isIpForwardingEnabledOnSystem();

	void setIpForwardingEnabledOnSystem(boolean enabled);

	Optional<DNSProvider> dns();

	/** Creates (or takes over) the WireGuard interface and brings it up with the configuration. */
	VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException;

	/** Takes the WireGuard interface down and removes it. */
	void stop(String nativeName) throws IOException;
}
