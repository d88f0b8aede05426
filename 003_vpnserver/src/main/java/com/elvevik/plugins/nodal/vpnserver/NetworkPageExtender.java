/*
 * Registers an amCharts micro-chart page extension binding the networksMicroUsage chart to the
 * search/networks page.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.plugins.amcharts.AmChartsMicroChartPageExtender;

import org.pf4j.Extension;

@Extension
public class NetworkPageExtender extends AmChartsMicroChartPageExtender {
	public NetworkPageExtender() {
		super("networksMicroUsage", "search/networks");
	}
}
