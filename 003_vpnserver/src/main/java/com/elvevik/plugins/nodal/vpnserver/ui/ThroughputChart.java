/*
 * Throughput chart widget, registered as an extension, using the default icon and weight 100.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import org.pf4j.Extension;

@Extension
public class ThroughputChart extends VPNChart {

	private static final String RESOURCE_KEY = "throughputChart";
	
	public ThroughputChart() {
		super(RESOURCE_KEY, 100);
	}

}
