/* Stand-in (web platform): a drop-down form input. */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class DropdownFormInput {

	private static final String PENDING = "Form inputs come with the platform's page pipeline.";

	public DropdownFormInput(String id, String name, String bundle) {
	}

	/** No label or wrapper around the input. */
	public void disableDecoration() {
		throw new UnsupportedOperationException(PENDING);
	}

	public void renderInput(Element parent, String value, boolean readOnly, String[] classes) {
		throw new UnsupportedOperationException(PENDING);
	}

	public void addI18nValue(String value, String i18nKey) {
		throw new UnsupportedOperationException(PENDING);
	}

	public void addInputValue(String value, String text) {
		throw new UnsupportedOperationException(PENDING);
	}

	public void setSelectedI18nValue(String i18nKey, String value) {
		throw new UnsupportedOperationException(PENDING);
	}
}
