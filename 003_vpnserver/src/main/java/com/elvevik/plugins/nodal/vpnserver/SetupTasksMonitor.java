/*
 * Returns at most one setup alert for the current tenant, choosing the first unmet step in order:
 * install a node agent, create a network, add users. The checks form an if/else chain, so a later
 * step is reported only once the earlier ones are met. Each alert has a single action that
 * navigates by throwing a redirect.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.TableRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.plugins.nodal.vpnserver.ui.DownloadNodalAgentPage;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupTasksMonitor implements Monitor {
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private TenantService tenantService;

	@Autowired
	private PageCache pageCache;
	
	@Override
	public Optional<Alert> query() {
		var mode = nodeAgentService.resolveMode();
		Tenant tenant = tenantService.getCurrentTenant();
		// Outside ON_PREM mode, the system tenant sees no setup alerts unless system-tenant VPN is
		// allowed.
		if(mode != VPNConfiguration.VPNMode.ON_PREM && !nodeAgentService.isSystemTenantVPNAllowed() && tenant.isSystem()) {
			/* No access */
			return Optional.empty();
		}
		else if(mode != VPNConfiguration.VPNMode.ON_PREM && nodeAgentService.countTable() == 0) {
			// Node agents matter only outside ON_PREM; in ON_PREM mode this step is skipped and
			// the network check comes next.
			return Optional.of(new Alert.Builder().
					type(AlertType.SETUP).
					resourceKey("setupTasks.noNodeAgents").
					icon("fa-circle-nodes").
					dismission(Alert.Dismission.NEVER).
					bundle("vpnNodeAgents").
					action("setupTasks.noNodeAgents.download",
						 "fa-download",
						 () -> {
							 // Navigates by throwing PageRedirect, as the other two alerts do with
							 // UriRedirect and TableRedirect.
							 throw new PageRedirect(pageCache.getPage(DownloadNodalAgentPage.class));
						 },
						"btn-success").
					build());
		}
		else if(networkService.countTable() == 0) {
			return Optional.of(new Alert.Builder().
					type(AlertType.SETUP).
					resourceKey("setupTasks.noNetworks").
					icon("fa-network").
					dismission(Alert.Dismission.NEVER).
					bundle("networks").
					action("setupTasks.noNetworks.networks",
						 "fa-plus",
						 () -> {
							 throw new UriRedirect("/app/ui/wizards/networkWizard");
						 },
						"btn-success").
					build());
		}
		else if(userService.countUsers() == 1) {
			// Only a count of exactly one raises this alert; zero or several users show no alert.
			return Optional.of(new Alert.Builder().
					type(AlertType.SETUP).
					resourceKey("setupTasks.noUsers").
					icon("fa-user").
					dismission(Alert.Dismission.NEVER).
					bundle("networkMain").
					action("setupTasks.noUsers.users",
						 "fa-plus",
						 () -> {
							 throw new TableRedirect("users");
						 },
						"btn-success").
					build());
		}
		else {
			return Optional.empty();
		}
	}
}
