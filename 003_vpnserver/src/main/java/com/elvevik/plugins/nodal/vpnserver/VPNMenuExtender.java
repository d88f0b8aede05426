/*
 * Decides which VPN-related application menus appear, based on the mode reported by the node agent
 * service, per-tenant licensing and whether the current tenant is the system tenant. isExtending
 * limits the extender to five menu bundles, and isVisible applies the rules to those menus.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.api.ui.menu.ApplicationMenuExtender;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VPNMenuExtender implements ApplicationMenuExtender {

	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Autowired
	private TenantService tenantService;
	
	@AutowiredExtension
	private LicenseConfigurationService licenseService;

	@Override
	public boolean isExtending(ApplicationMenu menu) {
		return menu.getBundle().equals("networks") || menu.getBundle().equals("networkClients") || menu.getBundle().equals("networkDevices")
				|| menu.getBundle().equals("vpnNodeAgents")
				|| menu.getBundle().equals("lan");
	}

	@Override
	public boolean isVisible(ApplicationMenu menu) {
		var mode = nodeAgentService.resolveMode();
		// Node agent menus are pointless on premises, so this check runs before the general rule,
		// which would otherwise show them.
		if(menu.getBundle().equals("vpnNodeAgents") && mode == VPNConfiguration.VPNMode.ON_PREM) {
			return false;
		}
		// In HYBRID or CLOUD, menus show only for a non-system tenant under per-tenant licensing;
		// for example HYBRID with a licensed ordinary tenant shows them, while the system tenant
		// sees none.
		return mode == VPNConfiguration.VPNMode.ON_PREM
				|| (licenseService.isLicensedPerTenant() && !tenantService.isSystemTenant());
	}
}
