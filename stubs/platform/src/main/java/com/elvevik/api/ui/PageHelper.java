/* Stand-in (web platform): adds scripts and styles to a page. */
package com.elvevik.api.ui;

import org.jsoup.nodes.Document;

public final class PageHelper {

	private PageHelper() {
	}

	public static void appendHeadScript(Document document, String src) {
		document.head().appendElement("script").attr("src", src);
	}

	public static void appendBodyScript(Document document, String src) {
		document.body().appendElement("script").attr("src", src);
	}

	public static void appendStylesheet(Document document, String href) {
		document.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}
}
