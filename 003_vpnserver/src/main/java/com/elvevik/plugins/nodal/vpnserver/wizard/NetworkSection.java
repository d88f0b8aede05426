/*
 * Common base type for every page of the network wizard. It forwards its constructors to
 * DefaultWizardSection and reports the page as not a system section, and
 * NetworkWizard.getSectionClass returns this type.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class NetworkSection extends DefaultWizardSection {

	public NetworkSection(String bundle, Integer weight) {
		super(bundle, weight);
	}

	public NetworkSection(String bundle, String name, String resource, Integer weight) {
		super(bundle, name, resource, weight);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public NetworkSection(String bundle, String name, Class<?> resource, int weight) {
		super(bundle, name, (Class) resource, weight);
	}

	@Override
	public boolean isSystem() {
		return false;
	}

}
