package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAddress;

import java.util.List;
import java.util.stream.Stream;

/**
 * Lookups and settings for network interfaces. Each call takes the platform service it applies to,
 * which is passed as platformService.
 */
public interface NetworkInterfaceService {

	NetworkInterfaceInfo<?> getBestLocalNic(PlatformService<?> platformService);

	List<String> getBestLocalAddresses(PlatformService<?> platformService);

	boolean isServerLANInterface(PlatformService<?> platformService, String iface);

	void setServerLANInterface(PlatformService<?> platformService, String iface, boolean selected);

	Stream<? extends VpnAddress> allLANInterfaceAddresses(PlatformService<?> platformService);

	<INFO extends NetworkInterfaceInfo<?>> List<INFO> enabledNetworkInterfaces(PlatformService<?> platformService);

}
