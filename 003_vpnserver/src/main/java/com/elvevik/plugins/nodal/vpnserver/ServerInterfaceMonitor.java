/*
 * Raises a warning alert when a platform service reports a LAN interface that is marked as a
 * server LAN interface but is down. query polls every node-agent platform service and collects
 * each such address together with the service it came from; a service whose check throws is logged
 * and skipped. The alert offers two actions, to stop sharing those interfaces or to try to bring
 * them up, and each ends by redirecting to the LAN page.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.plugins.nodal.vpnserver.ui.LANPage;

import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerInterfaceMonitor implements Monitor {

	private static Logger LOG = LoggerFactory.getLogger(ServerInterfaceMonitor.class);

	@Autowired
	private NetworkInterfaceService networkInterfaceService;

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private PageCache pageCache;

	/**
	 * Pairs a down address with its platform service, so the actions later act on the right node.
	 */
	record InterfaceAndPlatformService(VpnAddress address, PlatformService<?> platformService) { }

	@Override
	public Optional<Alert> query() {
		// The action lambdas capture this list, so they work on the interfaces found by this
		// query, not on a fresh scan.
		var disabledInterfaces = new ArrayList<InterfaceAndPlatformService>();
		nodeAgentService.allPlatformServices().forEach( ps -> {
			try {
				disabledInterfaces.addAll(networkInterfaceService
						.allLANInterfaceAddresses(ps)
						.filter(nif -> networkInterfaceService.isServerLANInterface(ps, nif.nativeName())
								       && !nif.isUp())
						.map(va -> new InterfaceAndPlatformService(va, ps))
						.toList());
			} catch (Exception e) {
				// At debug level the stack trace is added; otherwise only the message is logged,
				// at WARN either way.
				if(LOG.isDebugEnabled()) 
					LOG.warn("Failed to check LAN interface state. ", e);
				else 
					LOG.warn("Failed to check LAN interface state. {}", e.getMessage());
			}
		});

		// Dismissed on restart; neither action returns normally, because each ends by throwing
		// PageRedirect.
		if(disabledInterfaces.size() > 0)
			return Optional.of(new Alert.Builder().
					type(AlertType.WARNING).
					resourceKey("alert.lanInterfaceDown").
					icon("fa-network").
					dismission(Alert.Dismission.RESTART).
					bundle("lan").
					action("action.lanInterfaceDown.unshare",
					 "fa-ban",
					 () -> {
						 // Clears the server-LAN flag for every collected interface.
						 disabledInterfaces.forEach(nif -> networkInterfaceService.setServerLANInterface(nif.platformService, nif.address.nativeName(), false));
						 Feedback.success("lan", "success.vpnAccessRemoved");
						 throw new PageRedirect(pageCache.getPage(LANPage.class));
					 },
					"btn-danger").
					action("action.lanInterfaceDown.start",
						 "fa-play",
						 () -> {
							 boolean err = false;
							 for(var nif : disabledInterfaces) {
								 nif.address.up();
								 // Only the first interface that stays down reports an error;
								 // later ones are still tried, and success is shown only when none
								 // failed.
								 if(!nif.address.isUp() && ! err) {
									 err = true;
									 Feedback.error("lan", "error.couldNotStartInterface", nif.address.nativeName());
								 }
							 }
							 if(!err)
								 Feedback.success("lan", "success.interfacesStarted");
							 throw new PageRedirect(pageCache.getPage(LANPage.class));
						 },
						"btn-success").
					build());
		else
			return Optional.empty();
	}
}
