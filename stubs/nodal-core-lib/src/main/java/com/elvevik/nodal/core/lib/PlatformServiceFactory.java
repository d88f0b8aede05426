/*
 * Stand-in (VPN driver library): the service through which PlatformService.create finds the
 * operating-system layer (java.util.ServiceLoader).
 */
package com.elvevik.nodal.core.lib;

public interface PlatformServiceFactory {

	PlatformService<? extends VpnAddress> createPlatformService(SystemContext context);
}
