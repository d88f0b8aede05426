/*
 * Total traffic chart widget, registered as an extension, using the default icon and weight 120.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import org.pf4j.Extension;

@Extension
public class TotalTrafficChart extends VPNChart {

	private static final String RESOURCE_KEY = "totalTrafficChart";
	
	public TotalTrafficChart() {
		super(RESOURCE_KEY, 120);
	}

}
