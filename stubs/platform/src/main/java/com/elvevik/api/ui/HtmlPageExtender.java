/* Stand-in (web platform): changes pages of the platform or of other plug-ins while they render. */
package com.elvevik.api.ui;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.ExtensionPoint;

public interface HtmlPageExtender extends ExtensionPoint {

	boolean isExtending(Page page, String uri);

	/** Runs before the page fills in its template. */
	default void processStart(Document document, String uri, Page page) throws FileNotFoundException {
	}

	/** Runs after the page has filled in its template. */
	default void processEnd(Document document, String uri, Page page) throws FileNotFoundException {
	}
}
