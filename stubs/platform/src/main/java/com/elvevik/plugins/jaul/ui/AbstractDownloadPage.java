/* Stand-in (platform's update plug-in): a page that offers a product's downloads from its update feed. */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.ui.AuthenticatedPage;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDownloadPage extends AuthenticatedPage {

	@Autowired
	protected I18nService i18nService;

	/** The update feed the downloads are read from. */
	protected abstract String updateUrl();

	protected abstract String productInfo();

	protected abstract String productName();

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		throw new UnsupportedOperationException("Download pages come with the update plug-in.");
	}
}
