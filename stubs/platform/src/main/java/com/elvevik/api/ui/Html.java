/* Stand-in (web platform): element factories (jsoup). */
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public final class Html {

	private Html() {
	}

	public static Element span(String text, String... classes) {
		return withClasses(new Element("span").text(text), classes);
	}

	public static Element div(String... classes) {
		return withClasses(new Element("div"), classes);
	}

	public static Element i(String... classes) {
		return withClasses(new Element("i"), classes);
	}

	public static Element a(String href, String... classes) {
		return withClasses(new Element("a").attr("href", href), classes);
	}

	public static Element ul(String... classes) {
		return withClasses(new Element("ul"), classes);
	}

	public static Element li(String... classes) {
		return withClasses(new Element("li"), classes);
	}

	public static Element input(String type, String name, String value) {
		return new Element("input").attr("type", type).attr("name", name).attr("value", value);
	}

	public static Element option(String value, String text, String... classes) {
		return withClasses(new Element("option").attr("value", value).text(text), classes);
	}

	/** A span whose text the page pipeline takes from the bundle. */
	public static Element i18n(String bundle, String key) {
		return new Element("span").attr("jad:bundle", bundle).attr("jad:i18n", key);
	}

	private static Element withClasses(Element el, String... classes) {
		for (var c : classes) {
			if (!c.isBlank())
				el.addClass(c);
		}
		return el;
	}
}
