/*
 * Download page for the Nodal Agent, served at "download-nodal-agent". It supplies
 * AbstractDownloadPage with a fixed release-list URL, a product name and localized info text.
 * After the base class renders its content, it appends a block that offers the agent as a Docker
 * image.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.jaul.ui.AbstractDownloadPage;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-nodal-agent")
@PageDependencies(extensions = { "jquery",  "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class DownloadNodalAgentPage extends AbstractDownloadPage {

	@Override
	public String getUri() {	
		return "download-nodal-agent";
	}

	@Override
	protected String updateUrl() {
		return "https://store.vendor.example/app/api/releases/list/current/69137e6a-5eb9-48ca-8c03-e54d4019aa49";
	}

	@Override
	protected String productInfo() {
		// The info text comes from the "networkClients" bundle in the JVM's default locale, not
		// the requester's locale.
		return i18nService.format("networkClients", Locale.getDefault(), "downloadNodalAgentPage.info");
	}


	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		super.generateAuthenticatedContent(document);
		
		// This requires the base content to contain an element with id "downloadForm". jsoup's
		// getElementById returns null when no element matches, and then parent() throws.
		var parent = document.getElementById("downloadForm").parent();
		// Builds a muted explanatory line, a link to the image on Docker Hub and a pre/code block
		// holding the pull command. The block is appended as the last child of the download form's
		// parent.
		var dockerInfo = Html.div("mt-5");
		var div = dockerInfo.appendElement("div");
		div.appendChild(Html.i18n("networkClients", "download.docker"));
		div.addClass("text-muted");
		var lnk = Html.a("https://hub.docker.com/r/vendor/nodal-agent");
		lnk.appendChild(Html.i18n("networkClients", "download.visitHub"));
		dockerInfo.appendChild(lnk);
		var pre = dockerInfo.appendElement("pre").addClass("mt-3");
		var code = pre.appendElement("code");
		// html() inserts this fixed string as the element's inner HTML.
		code.html("docker pull vendor/nodal-agent");
		parent.appendChild(dockerInfo);
	}


	@Override
	protected String productName() {
		return "Nodal Agent";
	}

}
