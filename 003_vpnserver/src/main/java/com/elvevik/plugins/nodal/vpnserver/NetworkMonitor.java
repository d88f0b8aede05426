/*
 * Raises a warning alert whenever any network from NetworkService is not active according to
 * NetworkStateService, and shows how many there are. The alert's start action walks the networks
 * again. It starts the enabled ones directly, marks the disabled ones enabled and saves them, and
 * then redirects to the networks table.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.TableRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkMonitor implements Monitor {

	@Autowired
	private NetworkStateService networkStateService; 
	
	@Autowired
	private NetworkService networkService; 
	
	public Optional<Alert> query() {
		// AtomicInteger lets the lambda increment a counter captured from the enclosing method.
		var disabled = new AtomicInteger();
		networkService.allObjects().forEach(nif -> {
			if(!networkStateService.isActive(nif)) {
				disabled.incrementAndGet();	
			}
		});
		if(disabled.get() > 0) {
			return Optional.of(new Alert.Builder().type(AlertType.WARNING).resourceKey("alert.interfaceDown").
					icon("fa-network").contentArguments(String.valueOf(disabled.get())).
					dismission(Alert.Dismission.RESTART).bundle("networks").
					action("action.interfaceDown.start", "fa-play", () -> {
						// State is re-checked when the action runs rather than reusing the count,
						// so networks that became active since the alert was built are skipped.
						for(var nif : networkService.allObjects()) {
							if(!networkStateService.isActive(nif)) {
								if(nif.isEnabled()) {
									networkService.startNetwork(nif);
								} else {
									nif.setEnabled(true);
									networkService.saveOrUpdate(nif);
								}
								Feedback.success("networks", "success.networkStarted", nif.getName());
							}
						}
						// Thrown after every run, including successful ones, to send the user back
						// to the networks table.
						throw new TableRedirect("networks");
					}, "btn-success").
					build());
		}
		return Optional.empty();
	}
}
