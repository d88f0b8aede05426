/* Stand-in (web platform): adds scripts and styles to a page. */
package com.elvevik.api.ui;

import org.jsoup.nodes.Document;

public final class PageHelper {

	private PageHelper() {
	}

	/** Each script and style is added once per page. */
	public static void appendHeadScript(Document document, String src) {
		if (document.select("script[src=\"" + src + "\"]").isEmpty())
			document.head().appendElement("script").attr("src", src);
	}

	public static void appendBodyScript(Document document, String src) {
		if (document.select("script[src=\"" + src + "\"]").isEmpty())
			document.body().appendElement("script").attr("src", src);
	}

	public static void appendStylesheet(Document document, String href) {
		if (document.select("link[href=\"" + href + "\"]").isEmpty())
			document.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}
}
