package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Shown when NetworkWizard has saved the network. It has no path of its own; the wizard resolves it.
 */
@Component
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class NetworkComplete extends AuthenticatedPage {

	@Override
	public String getUri() {
		return "wizards/" + NetworkWizard.RESOURCE_KEY;
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		// The template holds all of the page; nothing depends on the request.
	}

}
