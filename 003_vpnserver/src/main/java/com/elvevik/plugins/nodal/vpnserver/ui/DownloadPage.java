/*
 * Download page for the Nodal VPN client, served at "download-vpn". Its update feed URL depends on
 * the current Jaul release phase, and its info text is localized.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.jaul.JaulService;
import com.elvevik.plugins.jaul.ui.AbstractDownloadPage;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-vpn")
@PageDependencies(extensions = { "jquery",  "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class DownloadPage extends AbstractDownloadPage {

	@Autowired
	private JaulService jaulService;

	@Override
	public String getUri() {	
		return "download-vpn";
	}

	@Override
	protected String updateUrl() {
		// The feed path includes the lowercased name of the current Jaul phase, so each phase
		// reads its own updates.xml.
		return String.format("https://downloads.vendor.example/nodal-vpn-client-native/%s/updates.xml", jaulService.getPhase().name().toLowerCase());
	}

	@Override
	protected String productInfo() {
		// The info text comes from the "networkClients" bundle in the JVM default locale.
		return i18nService.format("networkClients", Locale.getDefault(), "downloadPage.info");
	}

	@Override
	protected String productName() {
		return "Nodal VPN Client";
	}
}
