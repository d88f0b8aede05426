/* Stand-in (web platform): a wizard step whose form binds to an object, checked by onValidate. */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.repository.UUIDEntity;

import org.jsoup.nodes.Document;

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

	protected void renderObjectReview(Document document, WizardState state, boolean showEmpty) {
		throw new UnsupportedOperationException("Wizard pages come with the platform's page pipeline.");
	}
}
