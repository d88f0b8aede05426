/* Stand-in (web platform): a drop-down form input, a select whose options take their text from the bundle or as given. */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class DropdownFormInput {

	private final String id;
	private final String name;
	private final String bundle;
	private boolean decorated = true;
	private Element select;
	private String value;

	public DropdownFormInput(String id, String name, String bundle) {
		this.id = id;
		this.name = name;
		this.bundle = bundle;
	}

	/** No label or wrapper around the input. */
	public void disableDecoration() {
		decorated = false;
	}

	/** Adds the select (with its label unless decoration is off); the option of this value is selected as it is added. */
	public void renderInput(Element parent, String value, boolean readOnly, String[] classes) {
		if (decorated)
			parent = parent.appendElement("div").appendElement("label").attr("for", id).attr("jad:bundle", bundle).attr("jad:i18n", name + ".label").parent();
		select = parent.appendElement("select").attr("id", id).attr("name", name).attr("jad:bundle", bundle).attr("disabled", readOnly);
		for (var c : classes)
			select.addClass(c);
		this.value = value;
	}

	public void addI18nValue(String value, String i18nKey) {
		option(value).attr("jad:i18n", i18nKey);
	}

	public void addInputValue(String value, String text) {
		option(value).text(text);
	}

	/** Selects the option of this value, adding it with the bundle's text when there is none. */
	public void setSelectedI18nValue(String i18nKey, String value) {
		select.select("option[selected]").removeAttr("selected");
		var option = select.children().stream().filter(o -> o.val().equals(value)).findFirst().orElseGet(() -> option(value).attr("jad:i18n", i18nKey));
		option.attr("selected", true);
	}

	private Element option(String value) {
		return select.appendElement("option").val(value).attr("selected", value.equals(this.value));
	}
}
