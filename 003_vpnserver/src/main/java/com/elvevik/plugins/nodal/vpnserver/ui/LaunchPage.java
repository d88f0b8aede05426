package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.nodal.vpnserver.NetworkClientService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "launch-vpn/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class LaunchPage extends AuthenticatedPage {

	@Autowired
	private NetworkClientService networkClientService;

	String uuid;

	public String getUri() {
		return "launch-vpn";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

		var nc = networkClientService.getObjectByUUID(uuid);
		var uri = "lbvpn://";
		var req = Request.get();
		// URLEncoder uses form encoding, so a space in the username becomes "+".
		uri += URLEncoder.encode(getCurrentUser().getUsername(), "UTF-8") + "@";
		var port = req.getServerPort();
		uri += req.getServerName();
		// Only 443 is omitted. Every other port, 80 included, is written out.
		if (port != 443) {
			uri += ":" + port;
		}
		uri += "/vpn/" + URLEncoder.encode(nc.getName(), "UTF-8");
		document.getElementById("launchLink").attr("href", uri);

		document.body().dataset().put("launch-url", uri);
		document.body().dataset().put("download-url", "../download-vpn");
		PageHelper.appendHeadScript(document, "/app/content/js/custom-protocol-check.min.js");

	}

}
