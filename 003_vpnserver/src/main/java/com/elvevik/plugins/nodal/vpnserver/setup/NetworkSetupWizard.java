/*
 * Network setup wizard extension identified by the "networkSetup" resource key. AbstractWizard
 * pulls the start section, the default sections and the completion page from the overrides here.
 * The default sections hold only NetworkSetupMainSection, and the completion page is the
 * NetworkSetupComplete page resolved through PageCache.
 */
package com.elvevik.plugins.nodal.vpnserver.setup;

import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NetworkSetupWizard extends AbstractWizard {

	public static final String RESOURCE_KEY = "networkSetup";

	@Autowired
	private PageCache pageCache;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	

	@Override
	public Page getCompletePage() throws FileNotFoundException {
		// When the page cannot be resolved, the FileNotFoundException propagates to the wizard
		// framework.
		return pageCache.resolvePage(NetworkSetupComplete.class);
	}


	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		// Sections of type SetupSection are the ones this wizard accepts.
		return SetupSection.class;
	}


	@Override
	public void finish(WizardState state) {
		
	}

	@Override
	protected WizardSection getStartSection() {
		return new SetupSection(RESOURCE_KEY, RESOURCE_KEY, NetworkSetupWizard.class, 0);
	}


	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		// A new list is built on every call, so callers may modify it without affecting later
		// calls.
		var results = new ArrayList<SetupSection>();
		results.add(new NetworkSetupMainSection());
		return results;
	}

}
