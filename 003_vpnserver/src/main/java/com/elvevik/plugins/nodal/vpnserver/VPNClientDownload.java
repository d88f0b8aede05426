/*
 * Per-user monitor that always yields a download alert for the VPN client, which the user can
 * never dismiss; its button sends the user to the download page.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.nodal.vpnserver.ui.DownloadPage;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VPNClientDownload implements Monitor {

	@Autowired
	private PageCache pageCache;

	@Override
	public Scope scope() {
		return Scope.USER;
	}

	@Override
	public Optional<Alert> query() {
		return Optional.of(new Alert.Builder().type(AlertType.DOWNLOAD).resourceKey("alert.downloadVpnClient")
				.dismission(Alert.Dismission.NEVER).bundle("networks")
				.action("action.download", "fa-download", 
						() -> {
							// Navigation happens by throwing PageRedirect with the cached
							// DownloadPage, so the action never returns normally.
							throw new PageRedirect(pageCache.getPage(DownloadPage.class));
						}
		, "btn-success").build());
	}
}
