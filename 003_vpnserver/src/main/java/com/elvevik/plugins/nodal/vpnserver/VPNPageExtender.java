/*
 * Adjusts two kinds of pages after rendering. The node agent search page gets an auto-refresh meta
 * tag, and network edit pages lose the node agent selector when the mode is ON_PREM.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class VPNPageExtender implements HtmlPageExtender {

	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// These URIs are below /app/ui/, with no leading slash.
		return uri.startsWith("update/networks/") 
				|| uri.equals("search/vpnNodeAgents");
	}

	@Override
	public void processEnd(Document document, String uri, Page page) throws FileNotFoundException {
		if(uri.equals("search/vpnNodeAgents")) {
			// Makes the browser reload the agent list every 10 seconds so agent status stays
			// current without manual refresh.
			var refresh = new Element("meta");
			refresh.attr("http-equiv", "refresh");
			refresh.attr("content", "10");
			document.head().appendChild(refresh);
		} else {
			if(nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.ON_PREM) {
				// Removes the parent so the label or wrapper goes along with the dropdown; the
				// page must contain this id, because jsoup returns null for a missing element.
				document.getElementById("nodeAgentDropdown").parent().remove();
			}
		}
	}

}
