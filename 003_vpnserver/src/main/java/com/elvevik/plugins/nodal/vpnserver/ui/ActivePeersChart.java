/*
 * Chart extension with resource key "activePeersChart"; the constructor passes 110 to VPNChart.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import org.pf4j.Extension;

@Extension
public class ActivePeersChart extends VPNChart {

	private final static String RESOURCE_KEY = "activePeersChart";

	public ActivePeersChart() {
		super(RESOURCE_KEY, 110);
	}

}
