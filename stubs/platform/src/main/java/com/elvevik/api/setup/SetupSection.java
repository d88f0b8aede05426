/* Stand-in (web platform): a section of a setup wizard. */
package com.elvevik.api.setup;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class SetupSection extends DefaultWizardSection {

	public SetupSection(String bundle, int weight) {
		super(bundle, weight);
	}

	public SetupSection(String bundle, String name, Class<?> resource, int weight) {
		super(bundle, name, resource, weight);
	}
}
