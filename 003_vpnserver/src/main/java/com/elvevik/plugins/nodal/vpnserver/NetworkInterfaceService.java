package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAddress;

import java.util.List;
import java.util.stream.Stream;

/**
 * Lookups and settings for network interfaces. Each call takes the platform service it applies to,
 * which is passed as pluginAPI.
 */
public interface NetworkInterfaceService {

	NetworkInterfaceInfo<?> getBestLocalNic(PlatformService<?> pluginAPI);

	List<String> getBestLocalAddresses(PlatformService<?> pluginAPI);

	boolean isServerLANInterface(PlatformService<?> pluginAPI, String iface);

	void setServerLANInterface(PlatformService<?> pluginAPI, String iface, boolean b);

	Stream<? extends VpnAddress> allLANInterfaceAddresses(PlatformService<?> pluginAPI);

	<INFO extends NetworkInterfaceInfo<?>> List<INFO> enabledNetworkInterfaces(PlatformService<?> pluginAPI);

}
