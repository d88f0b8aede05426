/* Stand-in (web platform): a step of a wizard. */
package com.elvevik.api.ui.wizards;

import org.jsoup.nodes.Document;

public interface WizardSection {

	boolean isHidden();

	boolean isSystem();

	/** Runs before the step's form is filled in. */
	void beforeProcess(Document document, WizardState state);

	/** Runs after the step's form is filled in. */
	void afterProcess(Document document, WizardState state);

	/** Renders the step on the review page. */
	void processReview(Document document, WizardState state);
}
