/* Stand-in (web platform): a wizard at /app/ui/wizards/<resource key>. */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;
import java.util.Collection;

import org.pf4j.ExtensionPoint;

public abstract class AbstractWizard implements ExtensionPoint {

	public abstract String getResourceKey();

	/** The page shown once finish has run. */
	public abstract Page getCompletePage() throws FileNotFoundException;

	/** Sections of this type (other plug-ins' too) join the wizard. */
	protected abstract Class<? extends WizardSection> getSectionClass();

	protected abstract WizardSection getStartSection();

	protected abstract Collection<? extends WizardSection> getDefaultSections();

	/** Called once for each new state. */
	protected void onGenerateState(WizardState state) {
	}

	public abstract void finish(WizardState state);
}
