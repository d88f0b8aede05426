/* Stand-in (web platform): a wizard step whose form binds to an object, checked by onValidate. */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.PageController;
import com.elvevik.platform.Catalog;

import java.util.Arrays;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.springframework.util.ReflectionUtils;

public class DefaultWizardSection implements WizardSection {

	private final String bundle;
	private final String name;
	private final String resource;
	private final int weight;

	public DefaultWizardSection(String bundle, Integer weight) {
		this(bundle, null, (String) null, weight);
	}

	/** resource: the template resource of the step. */
	public DefaultWizardSection(String bundle, String name, String resource, Integer weight) {
		this.bundle = bundle;
		this.name = name;
		this.resource = resource;
		this.weight = weight;
	}

	/** resource: the class beside which the step's template lies. */
	public DefaultWizardSection(String bundle, String name, Class<?> resource, int weight) {
		this(bundle, name, resource.getName(), weight);
	}

	public String getBundle() {
		return bundle;
	}

	public String getName() {
		return name;
	}

	public String getResource() {
		return resource;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isSystem() {
		return true;
	}

	@Override
	public void beforeProcess(Document document, WizardState state) {
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
	}

	@Override
	public void processReview(Document document, WizardState state) {
	}

	/** Checks the bound object once its field validators passed; throws to refuse it. */
	protected void onValidate(UUIDEntity object, WizardState state) {
	}

	/** Writes the step's object into the review page as summary rows. */
	protected void renderObjectReview(Document document, WizardState state) {
		renderObjectReview(document, state, false);
	}

	/**
	 * A row (class summary-row-<field>) per shown field of the step's object, and those hidden with
	 * SHOW_IN_WIZARD_SUMMARISE; its value element (id summary-value-<field>) holds the value as text and
	 * as its value. Blank values are left out unless showEmpty.
	 */
	protected void renderObjectReview(Document document, WizardState state, boolean showEmpty) {
		var object = state.getObject(this);
		if (object == null)
			return;
		var table = Optional.ofNullable(document.selectFirst("main")).orElse(document.body()).appendElement("table")
				.attr("jad:bundle", Catalog.bundle(object.getClass()));
		ReflectionUtils.doWithFields(object.getClass(), f -> {
			var field = f.getAnnotation(ObjectField.class);
			if (field.hidden() && !Arrays.asList(field.options()).contains(FieldOptions.SHOW_IN_WIZARD_SUMMARISE))
				return;
			ReflectionUtils.makeAccessible(f);
			var value = f.get(object);
			var text = PageController.text(value);
			if (text.isBlank() && !showEmpty)
				return;
			var row = table.appendElement("tr").addClass("summary-row-" + f.getName());
			row.appendElement("th").attr("jad:i18n", f.getName() + ".label");
			row.appendElement("td").attr("id", "summary-value-" + f.getName()).attr("value", text).text(text);
		}, f -> f.isAnnotationPresent(ObjectField.class));
	}
}
