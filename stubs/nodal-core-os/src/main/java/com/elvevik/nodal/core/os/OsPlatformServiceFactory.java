/*
 * Stand-in for the maker's operating-system VPN layer: makes the in-memory platform service.
 */
package com.elvevik.nodal.core.os;

import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.PlatformServiceFactory;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.VpnAddress;

public final class OsPlatformServiceFactory implements PlatformServiceFactory {

	@Override
	public PlatformService<? extends VpnAddress> createPlatformService(SystemContext context) {
		return new InMemoryPlatformService(context);
	}
}
