package com.elvevik.plugins.nodal.vpnserver.setup;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Shown when NetworkSetupWizard has finished; it leads on to the network wizard. It has no path of
 * its own; the wizard resolves it.
 */
@Component
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class NetworkSetupComplete extends AuthenticatedPage {

	@Override
	public String getUri() {
		return "wizards/" + NetworkSetupWizard.RESOURCE_KEY;
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		// The template holds all of the page; nothing depends on the request.
	}

}
