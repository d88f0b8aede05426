/*
 * Alert monitor that offers a download of the agent whenever the node agent service resolves the
 * VPN mode to anything other than on-premises. In on-premises mode query returns empty, so no
 * alert shows; otherwise the alert can never be dismissed.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.plugins.nodal.vpnserver.ui.DownloadNodalAgentPage;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component 
public class NodalAgentDownload implements Monitor {

	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private VPNNodeAgentService nodeAgentService; 
	
	@Override
	public Optional<Alert> query() {
		if(nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.ON_PREM) {
			return Optional.empty();
		}
		return Optional.of(new Alert.Builder()
				.type(AlertType.DOWNLOAD)
				.resourceKey("alert.downloadNodalAgent")
				.dismission(Alert.Dismission.NEVER)
				.bundle("networks")
				.action("action.download", "fa-download", () -> {
					// The action navigates by throwing PageRedirect to the cached download page
					// instead of returning.
					throw new PageRedirect(pageCache.getPage(DownloadNodalAgentPage.class));
				}, "btn-success")
			.build());
	}

}
