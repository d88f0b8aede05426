/*
 * Adds the vpn.js script to the body of network search pages: isExtending selects URIs starting
 * with search/networks, and processStart appends the script.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
public class StatusSwitchPageExtender implements HtmlPageExtender {

	@Override
	public boolean isExtending(Page page, String uri) {
		
		// URIs arrive without a leading slash, so any URI beginning with this text matches.
		return uri.startsWith("search/networks");
	}

	@Override
	public void processStart(Document doc, String uri, Page page) throws FileNotFoundException{
		PageHelper.appendBodyScript(doc, "/app/content/js/vpn.js");
	}

}
