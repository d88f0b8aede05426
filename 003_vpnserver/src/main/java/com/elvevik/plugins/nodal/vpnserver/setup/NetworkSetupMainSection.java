/*
 * Setup section keyed by NetworkSetupWizard's resource key; the constructor passes 10000 to
 * SetupSection.
 */
package com.elvevik.plugins.nodal.vpnserver.setup;

import com.elvevik.api.setup.SetupSection;

public class NetworkSetupMainSection extends SetupSection {

	public NetworkSetupMainSection() {
		super(NetworkSetupWizard.RESOURCE_KEY, 10000);
	}

}
